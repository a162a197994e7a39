// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GuestNicInfo implements Serializable {
    private List<String> ipAddress;

    public List<String> getIpAddress() { if (ipAddress == null) ipAddress = new ArrayList<String>(); return ipAddress; }
}
