// Stand-in vCenter server (stubs/), for runs and tests of the vCenter collectors: one HTTPS port on a
// loopback address, with a self-signed certificate made at start, answering the SDK stand-ins'
// calls (standin.wire) for vim25 (/sdk), storage policies (/pbm/sdk), vSAN health (/vsanHealth), SRM
// (/vcdr/extapi/sdk) and SSO tokens (/sts/STSService). Every answer is computed from the inventory
// file, which is read again when it changes. Start: see the README section "Stand-in vCenter server".
package standin.vcenter;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.pbm.PbmPortType;
import com.vmware.srm.SrmPortType;
import com.vmware.vim.sso.client.SsoTokenProvider;
import com.vmware.vim25.InternalVimPortType;
import com.vmware.vim25.VsanHealthPortType;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import standin.sdk.SelfSigned;
import standin.wire.Wire;

public final class StandInVcenter {
    static final String COOKIE = "vmware_soap_session";
    private static final long TOKEN_LIFETIME_MS = 30 * 60 * 1000L;
    private static final long CLOCK_SKEW_MS = 10 * 60 * 1000L;
    private static final ThreadLocal<Call> CALL = new ThreadLocal<Call>();

    /** A logged-in session and the vim25 state it holds. */
    static final class Session {
        final String id;
        final Map<String, VimEndpoint.View> views = new ConcurrentHashMap<String, VimEndpoint.View>();
        final Set<String> eventCollectors = ConcurrentHashMap.newKeySet();
        final Map<String, List<com.vmware.vim25.ObjectContent>> pages = new ConcurrentHashMap<String, List<com.vmware.vim25.ObjectContent>>();
        // guarded by the session's lock
        final Map<String, VimEndpoint.Filter> filters = new LinkedHashMap<String, VimEndpoint.Filter>();
        Map<String, Map<String, VimEndpoint.Snap>> snapshots = new HashMap<String, Map<String, VimEndpoint.Snap>>();
        int version;
        long cancels;
        Inventory seen;

        Session(String id) {
            this.id = id;
        }
    }

    private static final class Call {
        final Headers headers;
        String setCookie;

        Call(Headers headers) {
            this.headers = headers;
        }

        String sessionId() {
            String pbm = headers.getFirst("vcSessionCookie");
            if (pbm != null) return pbm;
            List<String> lines = headers.get("Cookie");
            if (lines != null)
                for (String line : lines)
                    for (String pair : line.split(";")) {
                        String[] kv = pair.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1].replace("\"", "");
                    }
            return null;
        }
    }

    private final Path file;
    private final HttpsServer http;
    private final Map<String, Object[]> endpoints = new HashMap<String, Object[]>();
    /**
     * Sessions here last until logout, whereas vCenter also ends sessions that stay idle past its
     * timeout.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, Instant> tokens = new ConcurrentHashMap<String, Instant>();
    private Inventory inventory;
    private byte[] inventoryBytes;
    private long checkedAt;

    private StandInVcenter(Path file, String host, int port) throws Exception {
        this.file = file;
        inventoryBytes = Files.readAllBytes(file);
        inventory = new Inventory(inventoryBytes);
        checkedAt = System.currentTimeMillis();
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) throw new IllegalArgumentException(host + " is not a loopback address");
        SSLContext tls = SelfSigned.serverContext(
                SelfSigned.generate("CN=" + host, "ip:" + address.getHostAddress(), "dns:localhost"));
        endpoints.put("/sdk", new Object[] {InternalVimPortType.class, new VimEndpoint(this)});
        Services services = new Services(this);
        endpoints.put("/pbm/sdk", new Object[] {PbmPortType.class, services.new Pbm()});
        endpoints.put("/vsanHealth", new Object[] {VsanHealthPortType.class, services.new Vsan()});
        endpoints.put("/vcdr/extapi/sdk", new Object[] {SrmPortType.class, services.new Srm()});
        endpoints.put("/sts/STSService", new Object[] {SsoTokenProvider.Sts.class, services.new Sts()});
        http = HttpsServer.create(new InetSocketAddress(address, port), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in vCenter");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server for the inventory file on host (a loopback address) and port (0: any free port). */
    public static StandInVcenter start(Path inventory, String host, int port) throws Exception {
        return new StandInVcenter(inventory, host, port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: standin.vcenter.StandInVcenter <inventory.xml> <loopback address> <port>");
            System.exit(2);
        }
        StandInVcenter s = start(Paths.get(args[0]), args[1], Integer.parseInt(args[2]));
        System.out.println("Stand-in vCenter serving " + args[0] + " at https://" + args[1] + ":" + s.port() + "/sdk");
    }

    /** The inventory, read again when the file has changed (checked at most every 200 ms). */
    synchronized Inventory inventory() {
        long now = System.currentTimeMillis();
        if (now - checkedAt >= 200) {
            checkedAt = now;
            try {
                byte[] bytes = Files.readAllBytes(file);
                if (!Arrays.equals(bytes, inventoryBytes)) {
                    inventoryBytes = bytes;
                    inventory = new Inventory(bytes);
                    System.out.println("Stand-in vCenter: read " + file + " again");
                }
            } catch (Exception e) {
                System.err.println("Stand-in vCenter: keeps the last inventory, " + file + " is not readable: " + e);
            }
        }
        return inventory;
    }

    Session session() {
        String id = CALL.get().sessionId();
        Session s = id == null ? null : sessions.get(id);
        if (s == null) throw new Wire.Fault("NotAuthenticated", "The session is not authenticated.");
        return s;
    }

    boolean active(Session s) {
        return sessions.containsKey(s.id);
    }

    void login(String user, String password) {
        Inventory inv = inventory();
        if (!inv.user.equals(user) || !inv.password.equals(password))
            throw new Wire.Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
        newSession();
    }

    private void newSession() {
        String id = UUID.randomUUID().toString();
        sessions.put(id, new Session(id));
        CALL.get().setCookie = COOKIE + "=\"" + id + "\"; Path=/; HttpOnly; Secure";
    }

    void logout() {
        Session s = session();
        sessions.remove(s.id);
        synchronized (s) {
            s.notifyAll();
        }
    }

    /** A SAML assertion for the user, valid for 30 minutes. */
    String issueToken(String user, String password) {
        Inventory inv = inventory();
        if (!inv.user.equals(user) || !inv.password.equals(password))
            throw new Wire.Fault("InvalidLogin", "Cannot issue a token: incorrect user name or password.");
        String id = "_" + UUID.randomUUID();
        Instant now = Instant.now();
        Instant end = now.plusMillis(TOKEN_LIFETIME_MS);
        tokens.put(id, end);
        return "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + id
                + "\" IssueInstant=\"" + now + "\" Version=\"2.0\"><saml2:Issuer>stand-in vCenter</saml2:Issuer>"
                + "<saml2:Subject><saml2:NameID>" + user.replace("&", "&amp;").replace("<", "&lt;")
                + "</saml2:NameID></saml2:Subject><saml2:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\"" + end
                + "\"/></saml2:Assertion>";
    }

    /** Logs in the holder of a token this server issued, as the token handlers send it. */
    void loginByToken() {
        Headers h = CALL.get().headers;
        String token = h.getFirst("X-Saml-Token");
        if (token == null) throw new Wire.Fault("InvalidLogin", "No SAML token was presented.");
        String id;
        try {
            id = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(Base64.getDecoder().decode(token))).getDocumentElement().getAttribute("ID");
            String signature = h.getFirst("X-Signature");
            if (signature != null) {
                Signature check = Signature.getInstance("SHA256withRSA");
                check.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.getDecoder().decode(h.getFirst("X-Signature-Certificate")))));
                check.update(id.getBytes(StandardCharsets.UTF_8));
                if (!check.verify(Base64.getDecoder().decode(signature))) id = null;
            }
        } catch (Exception e) {
            id = null;
        }
        Instant end = id == null ? null : tokens.get(id);
        if (end == null || Instant.now().isAfter(end)) throw new Wire.Fault("InvalidLogin", "The SAML token is not valid.");
        newSession();
    }

    private void handle(HttpExchange x) throws IOException {
        Object[] endpoint = endpoints.get(x.getRequestURI().getPath());
        if (endpoint == null || !"POST".equals(x.getRequestMethod())) {
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        Call call = new Call(x.getRequestHeaders());
        Object reply;
        CALL.set(call);
        try {
            Object[] request = (Object[]) Wire.read(x.getRequestBody());
            reply = invoke((Class<?>) endpoint[0], endpoint[1], (String) request[0], (Object[]) request[1]);
        } catch (IOException | ClassCastException e) {
            reply = new Wire.Fault("InvalidRequest", e.toString());
        } finally {
            CALL.remove();
        }
        byte[] body = Wire.write(reply);
        x.getResponseHeaders().set("Content-Type", Wire.CONTENT_TYPE);
        if (call.setCookie != null) x.getResponseHeaders().add("Set-Cookie", call.setCookie);
        x.sendResponseHeaders(reply instanceof Wire.Fault ? 500 : 200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object invoke(Class<?> portType, Object endpoint, String name, Object[] args) {
        String stamp = CALL.get().headers.getFirst("X-Timestamp");
        if (stamp != null && Math.abs(System.currentTimeMillis() - Long.parseLong(stamp)) > CLOCK_SKEW_MS)
            return new Wire.Fault("InvalidRequest", "The request time stamp is outside the allowed clock skew.");
        for (Method m : portType.getMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    return m.invoke(endpoint, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    return t instanceof Wire.Fault ? t : new Wire.Fault("SystemError", t.toString());
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    return new Wire.Fault("InvalidRequest", e.toString());
                }
            }
        return new Wire.Fault("InvalidRequest", "No method " + name);
    }
}
