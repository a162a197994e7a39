package com.integrien.alive.vm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the vCOps 5 API jars' resource (stubs/, see README "Stand-in product servers";
 * packed into vcops-common-1.0-SNAPSHOT.jar): a named resource of an entity type with its child
 * resources, sent whole over the HTTP invoker.
 */
public class VMResource implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final EntityType entityType;
    private final ArrayList<VMResource> children;

    public VMResource(String name, EntityType entityType, Collection<VMResource> children) {
        this.name = name;
        this.entityType = entityType;
        this.children = new ArrayList<>(children);
    }

    public String getName() {
        return name;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public Collection<VMResource> getChildren() {
        return children;
    }
}
