/*
 * Handles endpoints that already name one VM. The endpoint's value is returned as the only id,
 * with no NSX or vCenter call.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall.handler

import com.vmware.cloud.usgmtr.apimsg.NsxServerT
import com.vmware.cloud.usgmtr.apimsg.VcServerT
import com.vmware.cloud.usgmtr.collect.nsx.firewall.RuleEndpoint
import com.vmware.cloud.usgmtr.commons.Loggable

class VirtualMachineResourceHandler(nsxServer: NsxServerT, vcServer: VcServerT)
   extends RuleEndpointHandler(nsxServer, vcServer) with Loggable {
   override def getAllVMsPerEndpoint(endpoint: RuleEndpoint): Seq[String] = Seq(endpoint.value)
}
