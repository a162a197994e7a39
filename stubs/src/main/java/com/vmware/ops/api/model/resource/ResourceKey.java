package com.vmware.ops.api.model.resource;

import java.util.List;

/**
 * Stand-in for the vROps client SDK's resource key (stubs/, see README "Stand-in product servers").
 */
public class ResourceKey {
    private String resourceKindKey;
    private List<ResourceIdentifier> resourceIdentifiers;

    public String getResourceKindKey() {
        return resourceKindKey;
    }

    public List<ResourceIdentifier> getResourceIdentifiers() {
        return resourceIdentifiers;
    }
}
