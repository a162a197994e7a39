// Stand-in (stubs/) for the vSphere SDK's internal vim25 service: hands out ports whose calls go to
// the endpoint address the caller puts into the port's request context (standin.wire.Port).
package com.vmware.vim25;

import javax.xml.ws.handler.HandlerResolver;
import standin.wire.Port;

public class InternalVimService {
    private HandlerResolver handlerResolver;

    public HandlerResolver getHandlerResolver() {
        return handlerResolver;
    }

    public void setHandlerResolver(HandlerResolver handlerResolver) {
        this.handlerResolver = handlerResolver;
    }

    public InternalVimPortType getInternalVimPort() {
        return Port.create(InternalVimPortType.class, handlerResolver);
    }
}
