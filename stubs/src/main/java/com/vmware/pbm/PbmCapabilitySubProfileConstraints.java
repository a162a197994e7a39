// Stand-in (stubs/) for the storage-policy SDK data type of this name: only the members the collectors call.
package com.vmware.pbm;

import java.util.ArrayList;
import java.util.List;

public class PbmCapabilitySubProfileConstraints extends PbmCapabilityConstraints {
    private List<PbmCapabilitySubProfile> subProfiles;

    public List<PbmCapabilitySubProfile> getSubProfiles() { if (subProfiles == null) subProfiles = new ArrayList<PbmCapabilitySubProfile>(); return subProfiles; }
}
