/*
 * Resolves a rule endpoint to VM identifiers by passing its value to the vCenter browser's network
 * lookup, overriding the RuleEndpointHandler hook.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall.handler

import com.vmware.cloud.usgmtr.apimsg.{NsxServerT, VcServerT}
import com.vmware.cloud.usgmtr.collect.nsx.firewall.RuleEndpoint
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.usgmtr.collect.vc.VCenterBrowser

class DistributedVirtualPortgroupResourceHandler(nsxServer: NsxServerT, vcServer: VcServerT, vcBrowser: VCenterBrowser) extends RuleEndpointHandler(nsxServer, vcServer) with Loggable {
  import scala.collection.JavaConverters._

  override def getAllVMsPerEndpoint(endpoint: RuleEndpoint): Seq[String] = {
    // An empty Java list from the browser becomes an empty Seq, so the endpoint adds no VMs.
    vcBrowser.getVmsForNetwork(endpoint.value).asScala
  }
}
