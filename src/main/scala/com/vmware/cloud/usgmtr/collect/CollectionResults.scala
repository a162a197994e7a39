/*
 * Bundles what was gathered from one vCenter server into a single immutable record: the server,
 * sequences of inventory objects by kind, and license assignments, with host licenses kept apart
 * from all others.
 */
package com.vmware.cloud.usgmtr.collect

import com.vmware.cloud.usgmtr.apimsg.VcServerT

case class CollectionResults(
  vcServer: VcServerT,
  virtualApps: Seq[mngobj.VirtualApp],
  resourcePools: Seq[mngobj.ResourcePool],
  virtualMachines: Seq[mngobj.VirtualMachine40],
  hosts: Seq[mngobj.HostSystem40],
  hostLicenseAssignments: Seq[AnyLicense],
  otherLicenseAssignments: Seq[AnyLicense],
  clusters: Seq[mngobj.ComputeResource],
  datacenters: Seq[mngobj.Datacenter],
  folders: Seq[mngobj.Folder]
)

object CollectionResults {

  def getObj(result: CollectionResults, objType: String): Unit = {}
}
