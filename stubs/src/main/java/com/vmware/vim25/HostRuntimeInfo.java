// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

public class HostRuntimeInfo implements Serializable {
    private HostSystemConnectionState connectionState;
    private HostSystemPowerState powerState;
    private boolean inMaintenanceMode;

    public HostSystemConnectionState getConnectionState() { return connectionState; }
    public void setConnectionState(HostSystemConnectionState connectionState) { this.connectionState = connectionState; }
    public HostSystemPowerState getPowerState() { return powerState; }
    public void setPowerState(HostSystemPowerState powerState) { this.powerState = powerState; }
    public boolean isInMaintenanceMode() { return inMaintenanceMode; }
    public void setInMaintenanceMode(boolean inMaintenanceMode) { this.inMaintenanceMode = inMaintenanceMode; }
}
