/*
 * Turns a firewall rule endpoint naming a security group into the ids of its VMs. It asks the NSX
 * manager's translation API and reads the XML reply. The call blocks the caller until NSX answers.
 * Any failure is logged and yields an empty sequence, so callers can't tell a failed lookup from
 * an empty group.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall.handler

import scala.collection.mutable.ListBuffer
import scala.concurrent.ExecutionContext.Implicits.global
import scala.xml.Elem
import scala.xml.PrettyPrinter

import com.vmware.cloud.usgmtr.apimsg.NsxServerT
import com.vmware.cloud.usgmtr.apimsg.VcServerT
import com.vmware.cloud.usgmtr.collect.State
import com.vmware.cloud.usgmtr.collect.nsx.firewall.RuleEndpoint
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.commons.UmHttp.Http

import dispatch._

class SecurityGroupHandler(nsxServer: NsxServerT, vcServer: VcServerT)
   extends RuleEndpointHandler(nsxServer, vcServer) with Loggable {
   /**
    * Width 120 and indent 2; used only to format replies for debug logging.
    */
   private val printer = new PrettyPrinter(120, 2)

   override def getAllVMsPerEndpoint(endpoint: RuleEndpoint): Seq[String] = {
      val vcId = State.vcServers.get(nsxServer.vchost).map(_.id).getOrElse(-1)
      val urlIpSets = (s"https://${nsxServer.host}:${nsxServer.port}" +
         s"/api/2.0/services/securitygroup/${endpoint.value}/translation/virtualmachines")
      logInfo("Calling " + urlIpSets)
      // `as_!` sends basic credentials preemptively rather than waiting for a challenge.
      val req = url(urlIpSets).as_!(nsxServer.userName, nsxServer.password)
      // blocks until the request completes
      Http(req OK dispatch.as.xml.Elem).either() match {
         // `\\` finds vmId elements at any depth, in document order.
         case Right(resp: Elem) => {
            logDebug(printer.format(resp))
            (resp \\ "vmId").map(_.text)
         }
         // Reached when the status isn't 2xx (rejected by `OK`), the request fails, or the XML
         // doesn't parse.
         case _ => {
            logError(s"Could not obtain all Security Groups for NSX manager ${nsxServer.host}")
            ListBuffer.empty[String]
         }
      }
   }
}
