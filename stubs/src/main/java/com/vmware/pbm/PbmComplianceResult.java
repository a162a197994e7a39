// Stand-in (stubs/) for the storage-policy SDK data type of this name: only the members the collectors call.
package com.vmware.pbm;

import java.io.Serializable;

public class PbmComplianceResult implements Serializable {
    private PbmServerObjectRef entity;
    private String complianceStatus;

    public PbmServerObjectRef getEntity() { return entity; }
    public void setEntity(PbmServerObjectRef entity) { this.entity = entity; }
    public String getComplianceStatus() { return complianceStatus; }
    public void setComplianceStatus(String complianceStatus) { this.complianceStatus = complianceStatus; }
}
