// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GuestInfo implements Serializable {
    private List<GuestNicInfo> net;

    public List<GuestNicInfo> getNet() { if (net == null) net = new ArrayList<GuestNicInfo>(); return net; }
}
