/*
 * Base for handlers that turn one rule endpoint into the IDs of the VMs it covers.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall.handler

import com.vmware.cloud.usgmtr.apimsg.{NsxServerT, VcServerT}
import com.vmware.cloud.usgmtr.collect.nsx.firewall.RuleEndpoint

abstract class RuleEndpointHandler(nsxServer: NsxServerT, vcServer: VcServerT) {

  def getAllVMsPerEndpoint(endpoint: RuleEndpoint): Seq[String]

}
