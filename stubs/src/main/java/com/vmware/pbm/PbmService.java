// Stand-in (stubs/) for the storage-policy SDK's service: hands out ports whose calls go to the
// endpoint address the caller puts into the port's request context (standin.wire.Port).
package com.vmware.pbm;

import javax.xml.ws.handler.HandlerResolver;
import standin.wire.Port;

public class PbmService {
    private HandlerResolver handlerResolver;

    public void setHandlerResolver(HandlerResolver handlerResolver) {
        this.handlerResolver = handlerResolver;
    }

    public PbmPortType getPbmPort() {
        return Port.create(PbmPortType.class, handlerResolver);
    }
}
