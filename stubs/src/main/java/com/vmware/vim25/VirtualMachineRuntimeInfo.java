// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

public class VirtualMachineRuntimeInfo implements Serializable {
    private ManagedObjectReference host;
    private VirtualMachineConnectionState connectionState;
    private VirtualMachinePowerState powerState;

    public ManagedObjectReference getHost() { return host; }
    public void setHost(ManagedObjectReference host) { this.host = host; }
    public VirtualMachineConnectionState getConnectionState() { return connectionState; }
    public void setConnectionState(VirtualMachineConnectionState connectionState) { this.connectionState = connectionState; }
    public VirtualMachinePowerState getPowerState() { return powerState; }
    public void setPowerState(VirtualMachinePowerState powerState) { this.powerState = powerState; }
}
