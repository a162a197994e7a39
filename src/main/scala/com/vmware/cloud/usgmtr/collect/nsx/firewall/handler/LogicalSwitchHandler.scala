/*
 * Handles an endpoint by updating a license level on the injected NsxTopology rather than listing
 * VMs, so its result is always empty.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall.handler

import com.vmware.cloud.usgmtr.apimsg.{NsxServerT, VcServerT}
import com.vmware.cloud.usgmtr.collect.nsx.NsxTopology
import com.vmware.cloud.usgmtr.collect.nsx.firewall.RuleEndpoint
import com.vmware.cloud.usgmtr.commons.Loggable

class LogicalSwitchHandler(nsxServer: NsxServerT, vcServer: VcServerT, topology: NsxTopology) extends RuleEndpointHandler(nsxServer, vcServer) with Loggable {
  import scala.collection.mutable.ListBuffer

  override def getAllVMsPerEndpoint(endpoint: RuleEndpoint): Seq[String] = {
    // This update is a side effect keyed by the endpoint value and runs on every call.
    topology.updateSwitchLicenseLevel(endpoint.value, 2, "DFW")

    // The empty buffer means the endpoint adds no VMs.
    ListBuffer.empty[String]
  }
}
