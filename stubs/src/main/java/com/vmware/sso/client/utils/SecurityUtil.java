// Stand-in (stubs/) for the SSO SDK's key utility: a fresh RSA key pair with a self-signed X.509
// certificate (standin.sdk.SelfSigned).
package com.vmware.sso.client.utils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import standin.sdk.SelfSigned;

public class SecurityUtil {
    private final PrivateKey privateKey;
    private final X509Certificate userCert;

    private SecurityUtil(PrivateKey privateKey, X509Certificate userCert) {
        this.privateKey = privateKey;
        this.userCert = userCert;
    }

    public static SecurityUtil generateKeyCertPair() {
        try {
            KeyStore.PrivateKeyEntry key = SelfSigned.generate("CN=usage-meter-solution");
            return new SecurityUtil(key.getPrivateKey(), (X509Certificate) key.getCertificate());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public X509Certificate getUserCert() {
        return userCert;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
