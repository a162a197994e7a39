package com.vmware.vcops.api;

import com.integrien.alive.vm.VMResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the vCOps 5 inventory service (stubs/, see README "Stand-in product servers";
 * packed into vcops-api-1.0-SNAPSHOT.jar): serves one inventory tree, which the stand-in server
 * builds from its data file.
 */
public class InventoryServiceImpl implements InventoryService {
    /** The entity types of the datastore view: every VM, powered on or off, sits on a datastore. */
    public static final Collection<String> DATASTORES = Collections.singletonList("Datastore");

    private final VMResource world;

    public InventoryServiceImpl(VMResource world) {
        this.world = world;
    }

    @Override
    public VMResource getWorldObject() {
        return new VMResource(world.getName(), world.getEntityType(), Collections.<VMResource>emptyList());
    }

    @Override
    public VMResource getResourceTree(VMResource root, Collection<String> entityTypes) {
        VMResource known = find(world, root);
        if (known == null) {
            throw new IllegalArgumentException("No resource " + root.getName());
        }
        List<VMResource> children = new ArrayList<>();
        for (VMResource child : known.getChildren()) {
            if (entityTypes.contains(child.getEntityType().getName())) {
                children.add(child);
            }
        }
        return new VMResource(known.getName(), known.getEntityType(), children);
    }

    private static VMResource find(VMResource in, VMResource wanted) {
        if (in.getName().equals(wanted.getName())
                && in.getEntityType().getName().equals(wanted.getEntityType().getName())) {
            return in;
        }
        for (VMResource child : in.getChildren()) {
            VMResource found = find(child, wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
