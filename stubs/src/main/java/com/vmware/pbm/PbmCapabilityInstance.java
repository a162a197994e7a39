// Stand-in (stubs/) for the storage-policy SDK data type of this name: only the members the collectors call.
package com.vmware.pbm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PbmCapabilityInstance implements Serializable {
    private List<PbmCapabilityConstraintInstance> constraint;

    public List<PbmCapabilityConstraintInstance> getConstraint() { if (constraint == null) constraint = new ArrayList<PbmCapabilityConstraintInstance>(); return constraint; }
}
