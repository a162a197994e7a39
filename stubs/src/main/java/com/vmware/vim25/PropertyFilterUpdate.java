// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PropertyFilterUpdate implements Serializable {
    private ManagedObjectReference filter;
    private List<ObjectUpdate> objectSet;

    public ManagedObjectReference getFilter() { return filter; }
    public void setFilter(ManagedObjectReference filter) { this.filter = filter; }
    public List<ObjectUpdate> getObjectSet() { if (objectSet == null) objectSet = new ArrayList<ObjectUpdate>(); return objectSet; }
}
