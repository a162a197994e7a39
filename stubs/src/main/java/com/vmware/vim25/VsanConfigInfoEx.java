// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

public class VsanConfigInfoEx implements Serializable {
    private boolean enabled;
    private VsanDataEfficiencyConfig dataEfficiencyConfig;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public VsanDataEfficiencyConfig getDataEfficiencyConfig() { return dataEfficiencyConfig; }
    public void setDataEfficiencyConfig(VsanDataEfficiencyConfig dataEfficiencyConfig) { this.dataEfficiencyConfig = dataEfficiencyConfig; }
}
