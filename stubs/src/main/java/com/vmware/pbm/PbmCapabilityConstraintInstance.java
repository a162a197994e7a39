// Stand-in (stubs/) for the storage-policy SDK data type of this name: only the members the collectors call.
package com.vmware.pbm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PbmCapabilityConstraintInstance implements Serializable {
    private List<PbmCapabilityPropertyInstance> propertyInstance;

    public List<PbmCapabilityPropertyInstance> getPropertyInstance() { if (propertyInstance == null) propertyInstance = new ArrayList<PbmCapabilityPropertyInstance>(); return propertyInstance; }
}
