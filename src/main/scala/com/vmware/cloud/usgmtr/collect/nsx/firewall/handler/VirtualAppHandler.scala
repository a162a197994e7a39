/*
 * Resolves a firewall rule endpoint naming a vApp into its VM ids. It delegates the lookup to
 * vCenter through the injected browser instead of NSX.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall.handler

import scala.collection.JavaConverters._

import com.vmware.cloud.usgmtr.apimsg.NsxServerT
import com.vmware.cloud.usgmtr.apimsg.VcServerT
import com.vmware.cloud.usgmtr.collect.nsx.firewall.RuleEndpoint
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.usgmtr.collect.vc.VCenterBrowser

class VirtualAppHandler(nsxServer: NsxServerT, vcServer: VcServerT, vcBrowser: VCenterBrowser)
   extends RuleEndpointHandler(nsxServer, vcServer) with Loggable {
   /**
    * The browser returns a Java list, converted here to a Scala sequence.
    */
   override def getAllVMsPerEndpoint(endpoint: RuleEndpoint): Seq[String] = vcBrowser.getVmsForVirtualApp(endpoint.value).asScala
}
