// Stand-in (stubs/) for the SSO SDK's key utility: a fresh RSA key pair with a self-signed X.509
// certificate, written in DER with the JDK's java.security only. The stand-in vCenter server makes
// its TLS certificate with it too (generate with subject alternative names).
package com.vmware.sso.client.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SecurityUtil {
    private static final byte[] SHA256_WITH_RSA = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B};
    private static final byte[] COMMON_NAME = {0x06, 0x03, 0x55, 0x04, 0x03};
    private static final byte[] SUBJECT_ALT_NAME = {0x06, 0x03, 0x55, 0x1D, 0x11};
    private static final long DAY = 24L * 3600 * 1000;

    private final PrivateKey privateKey;
    private final X509Certificate userCert;

    private SecurityUtil(PrivateKey privateKey, X509Certificate userCert) {
        this.privateKey = privateKey;
        this.userCert = userCert;
    }

    public static SecurityUtil generateKeyCertPair() {
        return generate("usage-meter-solution");
    }

    /** altNames: IP addresses or DNS names the certificate is for. */
    public static SecurityUtil generate(String commonName, String... altNames) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            byte[] algorithm = der(0x30, SHA256_WITH_RSA, new byte[] {0x05, 0x00});
            byte[] name = der(0x30, der(0x31, der(0x30, COMMON_NAME, der(0x0C, commonName.getBytes(StandardCharsets.UTF_8)))));
            SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - DAY)).getBytes(StandardCharsets.US_ASCII)),
                    der(0x17, utc.format(new Date(now + 730 * DAY)).getBytes(StandardCharsets.US_ASCII)));
            ByteArrayOutputStream alt = new ByteArrayOutputStream();
            for (String a : altNames) {
                byte[] n = a.matches("[0-9.]+") || a.contains(":") ? der(0x87, InetAddress.getByName(a).getAddress())
                        : der(0x82, a.getBytes(StandardCharsets.US_ASCII));
                alt.write(n, 0, n.length);
            }
            byte[] extensions = altNames.length == 0 ? new byte[0]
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
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert));
            return new SecurityUtil(keys.getPrivate(), x509);
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalStateException(e);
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

    public X509Certificate getUserCert() {
        return userCert;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
