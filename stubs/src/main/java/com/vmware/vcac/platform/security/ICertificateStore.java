package com.vmware.vcac.platform.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Stand-in for the vRA SDK's certificate store (stubs/, see README "Stand-in product servers"):
 * where a CertificateHandle keeps its key and certificate, by alias. collect/vcac/CafeCertManager
 * implements it over a keystore file.
 */
public interface ICertificateStore {
    void deleteCertificate(String alias);

    PrivateKey getPrivateKey(String alias);

    List<X509Certificate> getCertificateChain(String alias);

    X509Certificate getCertificate(String alias);

    void importCertificate(String alias, X509Certificate certificate, PrivateKey privateKey);

    void importCertificate(String alias, X509Certificate certificate);
}
