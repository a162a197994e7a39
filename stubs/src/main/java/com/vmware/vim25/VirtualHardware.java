// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VirtualHardware implements Serializable {
    private List<VirtualDevice> device;

    public List<VirtualDevice> getDevice() { if (device == null) device = new ArrayList<VirtualDevice>(); return device; }
}
