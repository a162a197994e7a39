// Stand-in (stubs/) for the storage-policy SDK data type of this name: only the members the collectors call.
package com.vmware.pbm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PbmCapabilitySubProfile implements Serializable {
    private String name;
    private List<PbmCapabilityInstance> capability;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<PbmCapabilityInstance> getCapability() { if (capability == null) capability = new ArrayList<PbmCapabilityInstance>(); return capability; }
}
