// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

public class ResourceConfigSpec implements Serializable {
    private ManagedObjectReference entity;

    public ManagedObjectReference getEntity() { return entity; }
    public void setEntity(ManagedObjectReference entity) { this.entity = entity; }
}
