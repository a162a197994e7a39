// Stand-in (stubs/) for the SSO SDK's signing handler: proves that the client holds the private key
// by signing the assertion id; the stand-in server checks the signature against the certificate.
package com.vmware.sso.client.soaphandlers;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import standin.wire.HeaderHandler;

public class WsSecuritySignatureAssertionHandler extends HeaderHandler {
    private final PrivateKey privateKey;
    private final X509Certificate certificate;
    private final String assertionId;

    public WsSecuritySignatureAssertionHandler(PrivateKey privateKey, X509Certificate certificate, String assertionId) {
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.assertionId = assertionId;
    }

    @Override
    protected void outbound(Map<String, List<String>> requestHeaders) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(assertionId.getBytes(StandardCharsets.UTF_8));
            Base64.Encoder b64 = Base64.getEncoder();
            set(requestHeaders, "X-Signature", b64.encodeToString(signature.sign()));
            set(requestHeaders, "X-Signature-Certificate", b64.encodeToString(certificate.getEncoded()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
