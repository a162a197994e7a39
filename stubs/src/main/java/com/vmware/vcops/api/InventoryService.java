package com.vmware.vcops.api;

import com.integrien.alive.vm.VMResource;

import java.util.Collection;

/**
 * Stand-in for the vCOps 5 inventory service (stubs/, see README "Stand-in product servers";
 * packed into vcops-api-1.0-SNAPSHOT.jar), called over Spring's HTTP invoker.
 */
public interface InventoryService {
    /** The root of the inventory, without children. */
    VMResource getWorldObject();

    /** root with its children of the given entity types, each with all resources below it. */
    VMResource getResourceTree(VMResource root, Collection<String> entityTypes);
}
