// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

public class VsanObjectSpaceSummary implements Serializable {
    private long usedB;

    public long getUsedB() { return usedB; }
    public void setUsedB(long usedB) { this.usedB = usedB; }
}
