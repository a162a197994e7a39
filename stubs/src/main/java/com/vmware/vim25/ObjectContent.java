// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ObjectContent implements Serializable {
    private ManagedObjectReference obj;
    private List<DynamicProperty> propSet;

    public ManagedObjectReference getObj() { return obj; }
    public void setObj(ManagedObjectReference obj) { this.obj = obj; }
    public List<DynamicProperty> getPropSet() { if (propSet == null) propSet = new ArrayList<DynamicProperty>(); return propSet; }
}
