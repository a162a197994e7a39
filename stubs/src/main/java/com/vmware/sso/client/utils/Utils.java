// Stand-in (stubs/) for the SSO SDK's utilities: an attribute of a token element.
package com.vmware.sso.client.utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Utils {
    public static String getNodeProperty(Node node, String name) {
        return ((Element) node).getAttribute(name);
    }
}
