// Stand-in (stubs/) for the storage-policy SDK data type of this name: only the members the collectors call.
package com.vmware.pbm;

import com.vmware.vim25.ManagedObjectReference;
import java.io.Serializable;

public class PbmServiceInstanceContent implements Serializable {
    private ManagedObjectReference profileManager;
    private ManagedObjectReference complianceManager;

    public ManagedObjectReference getProfileManager() { return profileManager; }
    public void setProfileManager(ManagedObjectReference profileManager) { this.profileManager = profileManager; }
    public ManagedObjectReference getComplianceManager() { return complianceManager; }
    public void setComplianceManager(ManagedObjectReference complianceManager) { this.complianceManager = complianceManager; }
}
