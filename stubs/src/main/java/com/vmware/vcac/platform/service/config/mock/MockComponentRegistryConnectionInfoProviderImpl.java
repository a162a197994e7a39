package com.vmware.vcac.platform.service.config.mock;

/**
 * Stand-in for the vRA SDK's fixed component-registry location (stubs/, see README "Stand-in
 * product servers"): the registry's base URL, e.g. "https://cafe.host/component-registry/".
 */
public class MockComponentRegistryConnectionInfoProviderImpl {
    private final String componentRegistryUrl;

    /** @param unused the callers pass null; the stand-in has no use for it */
    public MockComponentRegistryConnectionInfoProviderImpl(String componentRegistryUrl, Object unused) {
        this.componentRegistryUrl = componentRegistryUrl;
    }

    public String getComponentRegistryUrl() {
        return componentRegistryUrl;
    }
}
