package com.vmware.vcac.platform.rest.client;

import com.vmware.vcac.platform.security.CertificateHandle;
import org.springframework.security.core.Authentication;
import standin.sdk.JsonHttp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the vRA SDK's REST client (stubs/, see README "Stand-in product servers"): JSON
 * calls below one service's base URL. An Authentication whose credentials are a CertificateHandle
 * signs each call as that solution user ("Authorization: CafeSolutionUser name:time:signature",
 * SHA256withRSA over "name:time"); one with a password sends Basic credentials.
 */
public class RestClient {
    /** A page size that takes every item in one page. */
    public static final int MAX_PAGE = Integer.MAX_VALUE;

    private final String baseUrl;
    private final Authentication authentication;

    public RestClient(String baseUrl, Authentication authentication) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.authentication = authentication;
    }

    public <T> T get(String path, Class<T> type) throws IOException {
        return JsonHttp.call("GET", baseUrl + path, authorization(), null, type);
    }

    public <T> T post(String path, Object body, Class<T> type) throws IOException {
        return JsonHttp.call("POST", baseUrl + path, authorization(), body, type);
    }

    private Map<String, String> authorization() throws IOException {
        String name = authentication.getName();
        Object credentials = authentication.getCredentials();
        String value;
        if (credentials instanceof CertificateHandle) {
            String signed = name + ":" + System.currentTimeMillis();
            try {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(((CertificateHandle) credentials).getPrivateKey());
                signature.update(signed.getBytes(StandardCharsets.UTF_8));
                value = "CafeSolutionUser " + signed + ":" + Base64.getEncoder().encodeToString(signature.sign());
            } catch (GeneralSecurityException e) {
                throw new IOException("Cannot sign as " + name, e);
            }
        } else {
            value = "Basic " + Base64.getEncoder().encodeToString(
                    (name + ":" + credentials).getBytes(StandardCharsets.UTF_8));
        }
        return Collections.singletonMap("Authorization", value);
    }
}
