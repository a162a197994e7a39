// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

public class VsanDataEfficiencyCapacityState implements Serializable {
    private long physicalCapacityUsed;

    public long getPhysicalCapacityUsed() { return physicalCapacityUsed; }
    public void setPhysicalCapacityUsed(long physicalCapacityUsed) { this.physicalCapacityUsed = physicalCapacityUsed; }
}
