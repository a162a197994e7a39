// Stand-in (stubs/) for the SSO SDK's handler resolver: the handlers added, in order, for every port
// of the service it is set on.
package com.vmware.sso.client.soaphandlers;

import java.util.ArrayList;
import java.util.List;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;

@SuppressWarnings("rawtypes")
public class HeaderHandlerResolver implements HandlerResolver {
    private final List<Handler> chain = new ArrayList<Handler>();

    public void addHandler(Handler handler) {
        chain.add(handler);
    }

    public List<Handler> getHandlerChain(PortInfo portInfo) {
        return new ArrayList<Handler>(chain);
    }
}
