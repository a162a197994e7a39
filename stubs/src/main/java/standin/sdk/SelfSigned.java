package standin.sdk;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in helper (stubs/, see README "Stand-in product servers"): makes a fresh RSA key with a
 * self-signed certificate through the JDK's keytool, for the stand-in servers' HTTPS and for
 * CertificateHandle.generate. No key material is kept in the repository.
 */
public final class SelfSigned {
    public static final String PASSWORD = "changeit";

    private SelfSigned() {
    }

    /**
     * @param dn   subject and issuer, e.g. "CN=svc-1"
     * @param sans subject alternative names in keytool's form ("ip:127.0.0.11", "dns:localhost")
     */
    public static KeyStore.PrivateKeyEntry generate(String dn, String... sans) throws IOException {
        File dir = Files.createTempDirectory("standin-key").toFile();
        File store = new File(dir, "key.p12");
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "key", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", dn,
                "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD));
        if (sans.length > 0) {
            cmd.add("-ext");
            cmd.add("SAN=" + String.join(",", sans));
        }
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            return (KeyStore.PrivateKeyEntry) ks.getEntry("key", new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            FileUtils.deleteQuietly(dir);
        }
    }
}
