package com.vmware.vcac.platform.security;

import standin.sdk.SelfSigned;

import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the vRA SDK's certificate handle (stubs/, see README "Stand-in product servers"):
 * one alias in an ICertificateStore. A solution user proves who it is with this key.
 */
public class CertificateHandle {
    private final ICertificateStore store;
    private final String alias;

    public CertificateHandle(ICertificateStore store, String alias) {
        this.store = store;
        this.alias = alias;
    }

    /** Makes a new key with a self-signed certificate for subjectDn and stores both under the alias. */
    public void generate(String subjectDn) {
        try {
            KeyStore.PrivateKeyEntry entry = SelfSigned.generate(subjectDn);
            store.importCertificate(alias, (X509Certificate) entry.getCertificate(), entry.getPrivateKey());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot generate a certificate for " + alias, e);
        }
    }

    public X509Certificate getCertificate() {
        return store.getCertificate(alias);
    }

    public PrivateKey getPrivateKey() {
        return store.getPrivateKey(alias);
    }
}
