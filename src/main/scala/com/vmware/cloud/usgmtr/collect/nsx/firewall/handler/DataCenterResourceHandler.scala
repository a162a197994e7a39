/*
 * Resolves a rule endpoint to VM identifiers by passing its value to the vCenter browser's
 * data-center lookup, overriding the RuleEndpointHandler hook.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall.handler

import com.vmware.cloud.usgmtr.apimsg.{NsxServerT, VcServerT}
import com.vmware.cloud.usgmtr.collect.nsx.firewall.RuleEndpoint
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.usgmtr.collect.vc.VCenterBrowser

class DataCenterResourceHandler(nsxServer: NsxServerT, vcServer: VcServerT, vcBrowser: VCenterBrowser) extends RuleEndpointHandler(nsxServer, vcServer) with Loggable {
  import scala.collection.JavaConverters._

  override def getAllVMsPerEndpoint(endpoint: RuleEndpoint): Seq[String] = {
    // The endpoint value is passed unchanged, and asScala turns the Java result into a Seq.
    vcBrowser.getVmsForDC(endpoint.value).asScala
  }
}
