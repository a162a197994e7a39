package com.vmware.vcac.core.componentregistry.rest.client;

import com.vmware.vcac.platform.rest.client.RestClient;
import com.vmware.vcac.platform.service.config.mock.MockComponentRegistryConnectionInfoProviderImpl;
import org.springframework.security.core.Authentication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Stand-in for the vRA SDK's client factory (stubs/, see README "Stand-in product servers"): asks
 * the component registry where a service is ("GET endpoints/default?typeId=...", answering
 * {"url": ...}) and gives a RestClient for that address.
 */
public class RestClientEndPointFactory {
    private final String componentRegistryUrl;

    public RestClientEndPointFactory(MockComponentRegistryConnectionInfoProviderImpl connectionInfo) {
        this.componentRegistryUrl = connectionInfo.getComponentRegistryUrl();
    }

    /** A client of the component registry itself. */
    public RestClient getComponentRegistryClient(Authentication authentication) {
        return new RestClient(componentRegistryUrl, authentication);
    }

    public RestClient getDefaultRestClientByEndPointType(String endPointTypeId, Authentication authentication) {
        try {
            Map<?, ?> endPoint = getComponentRegistryClient(authentication)
                    .get("endpoints/default?typeId=" + URLEncoder.encode(endPointTypeId, "UTF-8"), Map.class);
            return new RestClient((String) endPoint.get("url"), authentication);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
