// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

public class VirtualMachineSummary implements Serializable {
    private VirtualMachineConfigSummary config;
    private VirtualMachineRuntimeInfo runtime;
    private VirtualMachineGuestSummary guest;

    public VirtualMachineConfigSummary getConfig() { return config; }
    public void setConfig(VirtualMachineConfigSummary config) { this.config = config; }
    public VirtualMachineRuntimeInfo getRuntime() { return runtime; }
    public void setRuntime(VirtualMachineRuntimeInfo runtime) { this.runtime = runtime; }
    public VirtualMachineGuestSummary getGuest() { return guest; }
    public void setGuest(VirtualMachineGuestSummary guest) { this.guest = guest; }
}
