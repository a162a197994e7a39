// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArrayOfGuestNicInfo implements Serializable {
    private List<GuestNicInfo> guestNicInfo;

    public List<GuestNicInfo> getGuestNicInfo() { if (guestNicInfo == null) guestNicInfo = new ArrayList<GuestNicInfo>(); return guestNicInfo; }
}
