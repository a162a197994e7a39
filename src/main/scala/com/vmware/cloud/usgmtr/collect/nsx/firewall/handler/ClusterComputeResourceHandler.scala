/*
 * Resolves a rule endpoint to VM identifiers by passing its value to the vCenter browser's cluster
 * lookup, through the RuleEndpointHandler hook.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall.handler

import com.vmware.cloud.usgmtr.apimsg.{NsxServerT, VcServerT}
import com.vmware.cloud.usgmtr.collect.nsx.firewall.RuleEndpoint
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.usgmtr.collect.vc.VCenterBrowser

class ClusterComputeResourceHandler(nsxServer: NsxServerT, vcServer: VcServerT, vcBrowser: VCenterBrowser) extends RuleEndpointHandler(nsxServer, vcServer) with Loggable {
  import scala.collection.JavaConverters._

  override def getAllVMsPerEndpoint(endpoint: RuleEndpoint): Seq[String] = {
    // asScala adapts the browser's Java list into the Seq the base hook expects.
    vcBrowser.getVmsForCluster(endpoint.value).asScala
  }
}
