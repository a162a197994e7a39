// Stand-in (stubs/) for the client side of the SDK's web-service ports: a port is a proxy of the port
// interface and of javax.xml.ws.BindingProvider. Each call runs the handler chain, then goes to the
// endpoint address in the request context (see Wire) through HttpsURLConnection, so the JVM's default
// TLS socket factory and host-name verifier decide whether the server is trusted.
package standin.wire;

import com.vmware.vim25.InvalidLoginFaultMsg;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPFaultException;

public final class Port implements InvocationHandler {
    private final Map<String, Object> requestContext = Collections.synchronizedMap(new HashMap<String, Object>());
    private final Map<String, Object> responseContext = Collections.synchronizedMap(new HashMap<String, Object>());
    private final Map<String, String> cookies = new ConcurrentHashMap<String, String>();
    private final HandlerResolver resolver;

    private Port(HandlerResolver resolver) {
        this.resolver = resolver;
    }

    public static <T> T create(Class<T> portType, HandlerResolver resolver) {
        return portType.cast(Proxy.newProxyInstance(portType.getClassLoader(),
                new Class<?>[] {portType, BindingProvider.class}, new Port(resolver)));
    }

    /** The Set-Cookie values of the port's last answer. */
    @SuppressWarnings("unchecked")
    public static List<String> setCookies(Object port) {
        Object got = ((BindingProvider) port).getResponseContext().get(MessageContext.HTTP_RESPONSE_HEADERS);
        return got instanceof Map ? setCookies((Map<String, List<String>>) got) : new ArrayList<String>();
    }

    /** The Set-Cookie values among an answer's headers. */
    public static List<String> setCookies(Map<String, List<String>> responseHeaders) {
        List<String> values = new ArrayList<String>();
        for (Map.Entry<String, List<String>> h : responseHeaders.entrySet())
            if ("Set-Cookie".equalsIgnoreCase(h.getKey())) values.addAll(h.getValue());
        return values;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "getRequestContext": return requestContext;
            case "getResponseContext": return responseContext;
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            case "toString": return "port to " + requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
            default:
        }
        // getBinding, getEndpointReference and the other BindingProvider methods throw
        // UnsupportedOperationException in this stub, unlike a JAX-WS port, which returns its
        // binding and endpoint reference.
        if (method.getDeclaringClass() == BindingProvider.class) throw new UnsupportedOperationException(method.getName());
        return call(method.getName(), args == null ? new Object[0] : args);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object call(String name, Object[] args) throws Exception {
        byte[] body = Wire.write(new Object[] {name, args});
        boolean maintain = Boolean.TRUE.equals(requestContext.get(BindingProvider.SESSION_MAINTAIN_PROPERTY));
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        Object given = requestContext.get(MessageContext.HTTP_REQUEST_HEADERS);
        if (given instanceof Map)
            for (Map.Entry<String, List<String>> e : ((Map<String, List<String>>) given).entrySet())
                headers.put(e.getKey(), new ArrayList<String>(e.getValue()));
        if (maintain && !cookies.isEmpty()) {
            if (!headers.containsKey("Cookie")) headers.put("Cookie", new ArrayList<String>());
            headers.get("Cookie").addAll(cookies.values());
        }
        // The resolver gets a null PortInfo here, unlike the JAX-WS runtime, which passes the
        // port's PortInfo.
        List<Handler> chain = resolver == null ? Collections.<Handler>emptyList() : resolver.getHandlerChain(null);
        // The stub ignores what handleMessage returns, unlike JAX-WS, where false stops the rest
        // of the chain.
        for (Handler h : chain) h.handleMessage(new Context(true, MessageContext.HTTP_REQUEST_HEADERS, headers));
        Object reply;
        String address = (String) requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", Wire.CONTENT_TYPE);
            for (Map.Entry<String, List<String>> h : headers.entrySet())
                c.setRequestProperty(h.getKey(), String.join("; ", h.getValue()));
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int code = c.getResponseCode();
            Map<String, List<String>> got = c.getHeaderFields();
            responseContext.put(MessageContext.HTTP_RESPONSE_CODE, code);
            responseContext.put(MessageContext.HTTP_RESPONSE_HEADERS, got);
            if (maintain)
                for (String set : setCookies(got)) {
                    String pair = set.split(";")[0].trim();
                    cookies.put(pair.split("=")[0], pair);
                }
            for (Handler h : chain) h.handleMessage(new Context(false, MessageContext.HTTP_RESPONSE_HEADERS, got));
            if (!Wire.CONTENT_TYPE.equals(c.getContentType()))
                throw new WebServiceException("HTTP " + code + " " + c.getResponseMessage() + " from " + address);
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                reply = Wire.read(in);
            }
        } catch (IOException e) {
            throw new WebServiceException(e);
        }
        // A Fault reply has already gone through each handler's handleMessage, and handleFault is
        // never called, unlike JAX-WS, which calls handleFault for a fault message.
        if (reply instanceof Wire.Fault) throw exception((Wire.Fault) reply);
        return reply;
    }

    private static Exception exception(Wire.Fault f) {
        if ("InvalidLogin".equals(f.code)) return new InvalidLoginFaultMsg(f.getMessage());
        final String code = f.code;
        final String message = f.getMessage();
        SOAPFault fault = (SOAPFault) Proxy.newProxyInstance(SOAPFault.class.getClassLoader(), new Class<?>[] {SOAPFault.class},
                new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        switch (m.getName()) {
                            case "getFaultString": return message;
                            case "getFaultCode": return code;
                            case "hashCode": return System.identityHashCode(p);
                            case "equals": return p == a[0];
                            case "toString": return code + ": " + message;
                            // Methods such as getDetail throw in this stub, unlike a SAAJ
                            // SOAPFault.
                            default: throw new UnsupportedOperationException(m.getName());
                        }
                    }
                });
        return new SOAPFaultException(fault);
    }

    private static final class Context extends HashMap<String, Object> implements MessageContext {
        Context(boolean outbound, String headersKey, Map<String, List<String>> headers) {
            put(MESSAGE_OUTBOUND_PROPERTY, outbound);
            put(headersKey, headers);
        }

        /**
         * setScope does nothing and getScope always gives HANDLER, unlike the JAX-WS runtime,
         * which keeps the scope set for each property.
         */
        public void setScope(String name, Scope scope) {
        }

        public Scope getScope(String name) {
            return Scope.HANDLER;
        }
    }
}
