package com.vmware.cafe.registration;

import com.vmware.vcac.core.componentregistry.rest.client.RestClientEndPointFactory;
import com.vmware.vcac.core.componentregistry.rest.client.ServiceSpecFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the vRA Cafe registration SDK (stubs/, see README "Stand-in product servers"):
 * registers a service's solution user (its certificate) with an administrator's credentials, then
 * the service itself as that solution user, in the component registry.
 */
public class RegistrationService {
    private final ServiceIdentity identity;
    private final RestClientEndPointFactory factory;

    public RegistrationService(ServiceIdentity identity, RestClientEndPointFactory factory) {
        this.identity = identity;
        this.factory = factory;
    }

    /** "POST solution-users" {name, certificate: base64 DER} with the administrator's Basic credentials. */
    public void registerSsoSolutionProvider(String adminUser, String adminPassword)
            throws IOException, CertificateEncodingException {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("name", identity.getSolutionUser());
        user.put("certificate", Base64.getEncoder().encodeToString(
                identity.getCertificateHandle().getCertificate().getEncoded()));
        factory.getComponentRegistryClient(new UsernamePasswordAuthenticationToken(adminUser, adminPassword))
                .post("solution-users", user, null);
    }

    /** "POST services" with the spec, signed as the solution user; returns the id the registry gives. */
    public String registerServiceInComponentRegistry(ServiceSpecFactory spec) throws IOException {
        Map<?, ?> registered = factory.getComponentRegistryClient(getAuthentication())
                .post("services", spec.toSpec(), Map.class);
        return registered == null ? null : (String) registered.get("id");
    }

    /** The solution user, proven by the key of its certificate handle. */
    public Authentication getAuthentication() {
        return new UsernamePasswordAuthenticationToken(identity.getSolutionUser(), identity.getCertificateHandle());
    }
}
