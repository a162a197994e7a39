// Stand-in (stubs/) for the SSO SDK's time-stamp handler: stamps each request with the client's time,
// which the stand-in server compares with its own clock.
package com.vmware.sso.client.soaphandlers;

import java.util.List;
import java.util.Map;
import standin.wire.HeaderHandler;

public class TimeStampHandler extends HeaderHandler {
    @Override
    protected void outbound(Map<String, List<String>> requestHeaders) {
        set(requestHeaders, "X-Timestamp", Long.toString(System.currentTimeMillis()));
    }
}
