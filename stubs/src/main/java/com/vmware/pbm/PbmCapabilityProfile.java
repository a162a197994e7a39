// Stand-in (stubs/) for the storage-policy SDK data type of this name: only the members the collectors call.
package com.vmware.pbm;

public class PbmCapabilityProfile extends PbmProfile {
    private PbmCapabilityConstraints constraints;

    public PbmCapabilityConstraints getConstraints() { return constraints; }
    public void setConstraints(PbmCapabilityConstraints constraints) { this.constraints = constraints; }
}
