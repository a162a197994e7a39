// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ObjectUpdate implements Serializable {
    private ObjectUpdateKind kind;
    private ManagedObjectReference obj;
    private List<PropertyChange> changeSet;

    public ObjectUpdateKind getKind() { return kind; }
    public void setKind(ObjectUpdateKind kind) { this.kind = kind; }
    public ManagedObjectReference getObj() { return obj; }
    public void setObj(ManagedObjectReference obj) { this.obj = obj; }
    public List<PropertyChange> getChangeSet() { if (changeSet == null) changeSet = new ArrayList<PropertyChange>(); return changeSet; }
}
