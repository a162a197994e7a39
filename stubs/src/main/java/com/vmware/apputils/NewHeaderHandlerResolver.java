// Stand-in (stubs/) for the sample utilities' handler resolver: the same as the SSO SDK's.
package com.vmware.apputils;

import com.vmware.sso.client.soaphandlers.HeaderHandlerResolver;

public class NewHeaderHandlerResolver extends HeaderHandlerResolver {
}
