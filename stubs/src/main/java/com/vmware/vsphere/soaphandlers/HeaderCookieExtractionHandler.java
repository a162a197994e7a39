// Stand-in (stubs/) for the samples' cookie handler: keeps the session cookie the server sets.
package com.vmware.vsphere.soaphandlers;

import java.util.List;
import java.util.Map;
import standin.wire.HeaderHandler;

public class HeaderCookieExtractionHandler extends HeaderHandler {
    private volatile String cookie;

    @Override
    protected void inbound(Map<String, List<String>> responseHeaders) {
        for (Map.Entry<String, List<String>> h : responseHeaders.entrySet())
            if ("Set-Cookie".equalsIgnoreCase(h.getKey()) && !h.getValue().isEmpty()) cookie = h.getValue().get(0);
    }

    public String getCookie() {
        return cookie;
    }
}
