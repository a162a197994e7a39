// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PropertyFilterSpec implements Serializable {
    private List<PropertySpec> propSet;
    private List<ObjectSpec> objectSet;

    public List<PropertySpec> getPropSet() { if (propSet == null) propSet = new ArrayList<PropertySpec>(); return propSet; }
    public List<ObjectSpec> getObjectSet() { if (objectSet == null) objectSet = new ArrayList<ObjectSpec>(); return objectSet; }
}
