package com.vmware.ops.api.model.resource;

/**
 * Stand-in for the vROps client SDK's resource (stubs/, see README "Stand-in product servers").
 */
public class ResourceDto {
    private ResourceKey resourceKey;
    private ResourceHealth resourceHealth;

    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    public ResourceHealth getResourceHealth() {
        return resourceHealth;
    }
}
