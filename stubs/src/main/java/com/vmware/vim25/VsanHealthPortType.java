// Stand-in (stubs/) for the vSAN management SDK's health port: the calls the vSAN collector makes,
// each on a vSAN service instance and a cluster.
package com.vmware.vim25;

import java.util.List;

public interface VsanHealthPortType {
    VsanConfigInfoEx vsanClusterGetConfig(ManagedObjectReference clusterConfigSystem, ManagedObjectReference cluster);

    /** The witness hosts of a stretched cluster; none for other clusters. */
    List<ManagedObjectReference> vsanVcGetWitnessHosts(ManagedObjectReference stretchedClusterSystem, ManagedObjectReference cluster);

    VsanDataEfficiencyCapacityState queryClusterDataEfficiencyCapacityState(ManagedObjectReference diskManagementSystem, ManagedObjectReference cluster);

    VsanSpaceUsage vsanQuerySpaceUsage(ManagedObjectReference spaceReportSystem, ManagedObjectReference cluster);
}
