// Stand-in (stubs/) base of the SDK's message handlers: the stand-in wire carries what the SDK's
// handlers put into SOAP headers as HTTP headers.
package standin.wire;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;

/**
 * Sends each message to outbound or inbound with the HTTP header map; a message whose outbound
 * flag is unset counts as inbound, and both hooks do nothing by default.
 */
public abstract class HeaderHandler implements Handler<MessageContext> {
    @SuppressWarnings("unchecked")
    public boolean handleMessage(MessageContext context) {
        if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)))
            outbound((Map<String, List<String>>) context.get(MessageContext.HTTP_REQUEST_HEADERS));
        else
            inbound((Map<String, List<String>>) context.get(MessageContext.HTTP_RESPONSE_HEADERS));
        return true;
    }

    protected void outbound(Map<String, List<String>> requestHeaders) {
    }

    protected void inbound(Map<String, List<String>> responseHeaders) {
    }

    protected static void set(Map<String, List<String>> headers, String name, String value) {
        headers.put(name, new ArrayList<String>(Collections.singletonList(value)));
    }

    public boolean handleFault(MessageContext context) {
        return true;
    }

    public void close(MessageContext context) {
    }
}
