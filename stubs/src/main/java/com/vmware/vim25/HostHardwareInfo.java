// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

public class HostHardwareInfo implements Serializable {
    private HostSystemInfo systemInfo;
    private long memorySize;

    public HostSystemInfo getSystemInfo() { return systemInfo; }
    public void setSystemInfo(HostSystemInfo systemInfo) { this.systemInfo = systemInfo; }
    public long getMemorySize() { return memorySize; }
    public void setMemorySize(long memorySize) { this.memorySize = memorySize; }
}
