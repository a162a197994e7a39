// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArrayOfVirtualDevice implements Serializable {
    private List<VirtualDevice> virtualDevice;

    public List<VirtualDevice> getVirtualDevice() { if (virtualDevice == null) virtualDevice = new ArrayList<VirtualDevice>(); return virtualDevice; }
}
