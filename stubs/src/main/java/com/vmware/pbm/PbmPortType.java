// Stand-in (stubs/) for the storage-policy SDK's port: the calls the collectors make.
package com.vmware.pbm;

import com.vmware.vim25.ManagedObjectReference;
import java.util.List;

/**
 * Unlike the SDK's port, whose calls declare checked fault exceptions, these calls declare none.
 */
public interface PbmPortType {
    PbmServiceInstanceContent pbmRetrieveServiceContent(ManagedObjectReference serviceInstance);

    List<PbmProfileId> pbmQueryProfile(ManagedObjectReference profileManager, PbmProfileResourceType resourceType, String profileCategory);

    List<PbmProfile> pbmRetrieveContent(ManagedObjectReference profileManager, List<PbmProfileId> profileIds);

    List<PbmServerObjectRef> pbmQueryAssociatedEntity(ManagedObjectReference profileManager, PbmProfileId profile, String entityType);

    List<PbmComplianceResult> pbmCheckCompliance(ManagedObjectReference complianceManager, List<PbmServerObjectRef> entities, PbmProfileId profile);
}
