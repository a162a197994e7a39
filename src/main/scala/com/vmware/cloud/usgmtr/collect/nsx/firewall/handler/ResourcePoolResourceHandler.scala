/*
 * Resolves a resource-pool rule endpoint to VM IDs by passing its value to the vCenter browser's
 * resource-pool lookup and converting the Java result to a Scala sequence.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall.handler

import com.vmware.cloud.usgmtr.apimsg.{NsxServerT, VcServerT}
import com.vmware.cloud.usgmtr.collect.nsx.firewall.RuleEndpoint
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.usgmtr.collect.vc.VCenterBrowser

import scala.collection.JavaConverters._

class ResourcePoolResourceHandler(nsxServer: NsxServerT, vcServer: VcServerT,
                                  vcBrowser: VCenterBrowser)
  extends RuleEndpointHandler(nsxServer, vcServer) with Loggable {

  override def getAllVMsPerEndpoint(endpoint: RuleEndpoint): Seq[String] = {
    vcBrowser.getVmsForResourcePool(endpoint.value).asScala
  }
}
