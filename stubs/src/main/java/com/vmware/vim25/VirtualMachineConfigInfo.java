// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

public class VirtualMachineConfigInfo implements Serializable {
    private String annotation;
    private ResourceAllocationInfo memoryAllocation;
    private VirtualHardware hardware;

    public String getAnnotation() { return annotation; }
    public void setAnnotation(String annotation) { this.annotation = annotation; }
    public ResourceAllocationInfo getMemoryAllocation() { return memoryAllocation; }
    public void setMemoryAllocation(ResourceAllocationInfo memoryAllocation) { this.memoryAllocation = memoryAllocation; }
    public VirtualHardware getHardware() { return hardware; }
    public void setHardware(VirtualHardware hardware) { this.hardware = hardware; }
}
