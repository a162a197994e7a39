// Stand-in (stubs/) for the storage-policy samples' session handler: sends the vCenter session id
// with each storage-policy request.
package com.vmware.spbm.connection;

import java.util.List;
import java.util.Map;
import standin.wire.HeaderHandler;

public class VcSessionHandler extends HeaderHandler {
    private final String vcSessionCookie;

    public VcSessionHandler(String vcSessionCookie) {
        this.vcSessionCookie = vcSessionCookie;
    }

    @Override
    protected void outbound(Map<String, List<String>> requestHeaders) {
        set(requestHeaders, "vcSessionCookie", vcSessionCookie);
    }
}
