// Stand-in (stubs/) for the samples' cookie handler: keeps the session cookie the server sets.
package com.vmware.vsphere.soaphandlers;

import java.util.List;
import java.util.Map;
import standin.wire.HeaderHandler;
import standin.wire.Port;

public class HeaderCookieExtractionHandler extends HeaderHandler {
    private volatile String cookie;

    @Override
    protected void inbound(Map<String, List<String>> responseHeaders) {
        List<String> set = Port.setCookies(responseHeaders);
        if (!set.isEmpty()) cookie = set.get(0);
    }

    public String getCookie() {
        return cookie;
    }
}
