// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArrayOfManagedObjectReference implements Serializable {
    private List<ManagedObjectReference> managedObjectReference;

    public List<ManagedObjectReference> getManagedObjectReference() { if (managedObjectReference == null) managedObjectReference = new ArrayList<ManagedObjectReference>(); return managedObjectReference; }
}
