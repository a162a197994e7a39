// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

public class VsanDataEfficiencyConfig implements Serializable {
    private boolean dedupEnabled;

    public boolean isDedupEnabled() { return dedupEnabled; }
    public void setDedupEnabled(boolean dedupEnabled) { this.dedupEnabled = dedupEnabled; }
}
