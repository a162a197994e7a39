// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

public class HostListSummary implements Serializable {
    private HostConfigSummary config;
    private HostRuntimeInfo runtime;

    public HostConfigSummary getConfig() { return config; }
    public void setConfig(HostConfigSummary config) { this.config = config; }
    public HostRuntimeInfo getRuntime() { return runtime; }
    public void setRuntime(HostRuntimeInfo runtime) { this.runtime = runtime; }
}
