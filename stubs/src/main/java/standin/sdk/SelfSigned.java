/*
 * Builds the certificate's to-be-signed structure by hand in DER: version 3, a random positive
 * serial, issuer equal to subject, validity from one day back to 730 days ahead, and an extension
 * only when alternative names are given. It signs that structure with SHA256withRSA and lets the
 * JDK's CertificateFactory parse the result, so malformed DER fails there and is rethrown as an
 * IOException. serverContext stores the key in an in-memory PKCS12 store under PASSWORD, which a
 * server-side TLS context needs.
 */
package standin.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

/**
 * Stand-in helper (stubs/, see README "Stand-in product servers"): makes a fresh RSA key with a
 * self-signed X.509 certificate, written in DER with the JDK's java.security only, for the stand-in
 * servers' HTTPS, for CertificateHandle.generate and for SecurityUtil. No key material is kept in the
 * repository.
 */
public final class SelfSigned {
    /** The password of the key and trust stores the stand-in servers write. */
    public static final String PASSWORD = "changeit";
    private static final byte[] SHA256_WITH_RSA = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B};
    private static final byte[] SUBJECT_ALT_NAME = {0x06, 0x03, 0x55, 0x1D, 0x11};
    private static final long DAY = 24L * 3600 * 1000;

    private SelfSigned() {
    }

    /**
     * @param dn   subject and issuer, e.g. "CN=svc-1"
     * @param sans subject alternative names in keytool's form ("ip:127.0.0.11", "dns:localhost")
     */
    public static KeyStore.PrivateKeyEntry generate(String dn, String... sans) throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            byte[] algorithm = der(0x30, SHA256_WITH_RSA, new byte[] {0x05, 0x00});
            byte[] name = new X500Principal(dn).getEncoded();
            SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - DAY)).getBytes(StandardCharsets.US_ASCII)),
                    der(0x17, utc.format(new Date(now + 730 * DAY)).getBytes(StandardCharsets.US_ASCII)));
            ByteArrayOutputStream alt = new ByteArrayOutputStream();
            for (String san : sans) {
                String[] kind = san.split(":", 2);
                byte[] n;
                if (kind[0].equalsIgnoreCase("ip")) n = der(0x87, InetAddress.getByName(kind[1]).getAddress());
                else if (kind[0].equalsIgnoreCase("dns")) n = der(0x82, kind[1].getBytes(StandardCharsets.US_ASCII));
                else throw new IOException("Not a subject alternative name: " + san);
                alt.write(n, 0, n.length);
            }
            byte[] extensions = sans.length == 0 ? new byte[0]
                    : der(0xA3, der(0x30, der(0x30, SUBJECT_ALT_NAME, der(0x04, der(0x30, alt.toByteArray())))));
            byte[] tbs = der(0x30, der(0xA0, der(0x02, new byte[] {2})),
                    der(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
                    algorithm, name, validity, name, keys.getPublic().getEncoded(), extensions);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(tbs);
            byte[] signed = signature.sign();
            byte[] bits = new byte[signed.length + 1];
            System.arraycopy(signed, 0, bits, 1, signed.length);
            byte[] cert = der(0x30, tbs, algorithm, der(0x03, bits));
            Certificate x509 = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
            return new KeyStore.PrivateKeyEntry(keys.getPrivate(), new Certificate[] {x509});
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** A TLS context whose servers present the key's certificate. */
    public static SSLContext serverContext(KeyStore.PrivateKeyEntry key) throws IOException {
        try {
            char[] secret = PASSWORD.toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("stand-in", key.getPrivateKey(), secret, key.getCertificateChain());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, secret);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] p : parts) content.write(p, 0, p.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = content.size();
        if (n < 128) {
            out.write(n);
        } else {
            byte[] length = BigInteger.valueOf(n).toByteArray();
            int skip = length[0] == 0 ? 1 : 0;
            out.write(0x80 | (length.length - skip));
            out.write(length, skip, length.length - skip);
        }
        byte[] c = content.toByteArray();
        out.write(c, 0, c.length);
        return out.toByteArray();
    }
}
