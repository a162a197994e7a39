package com.integrien.alive.vm;

import java.io.Serializable;

/**
 * Stand-in for the vCOps 5 API jars' entity type (stubs/, see README "Stand-in product servers";
 * packed into vcops-platform-1.0-SNAPSHOT.jar): a resource kind such as "World", "Datastore" or
 * "VM".
 */
public class EntityType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
