// Stand-in (stubs/) for the storage-policy SDK data type of this name: only the members the collectors call.
package com.vmware.pbm;

import java.io.Serializable;

public class PbmProfile implements Serializable {
    private PbmProfileId profileId;
    private String name;

    public PbmProfileId getProfileId() { return profileId; }
    public void setProfileId(PbmProfileId profileId) { this.profileId = profileId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
