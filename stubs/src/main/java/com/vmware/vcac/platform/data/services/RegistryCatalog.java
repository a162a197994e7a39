package com.vmware.vcac.platform.data.services;

/**
 * Stand-in for the vRA SDK's catalogue of registered services (stubs/, see README "Stand-in
 * product servers"): each names the end-point type the component registry finds it under.
 */
public enum RegistryCatalog {
    LICENSING_SERVICE("com.vmware.vcac.core.licensing.api");

    private final String defaultEndPointTypeId;

    RegistryCatalog(String defaultEndPointTypeId) {
        this.defaultEndPointTypeId = defaultEndPointTypeId;
    }

    public String getDefaultEndPointTypeId() {
        return defaultEndPointTypeId;
    }
}
