// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends no base class, whereas the SDK type derives from DynamicData, so instanceof DynamicData
 * is false here.
 */
public class LicenseAssignmentManagerLicenseAssignment implements Serializable {
    private String entityId;
    private String scope;
    private String entityDisplayName;
    private LicenseManagerLicenseInfo assignedLicense;
    private List<KeyAnyValue> properties;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getScope() { return scope; }
    public void setScope(String scope) { this.scope = scope; }
    public String getEntityDisplayName() { return entityDisplayName; }
    public void setEntityDisplayName(String entityDisplayName) { this.entityDisplayName = entityDisplayName; }
    public LicenseManagerLicenseInfo getAssignedLicense() { return assignedLicense; }
    public void setAssignedLicense(LicenseManagerLicenseInfo assignedLicense) { this.assignedLicense = assignedLicense; }
    public List<KeyAnyValue> getProperties() { if (properties == null) properties = new ArrayList<KeyAnyValue>(); return properties; }
}
