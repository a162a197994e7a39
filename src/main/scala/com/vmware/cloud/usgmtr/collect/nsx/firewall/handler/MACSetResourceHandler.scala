/*
 * Resolves a MAC-set rule endpoint to VM managed-object IDs. On first use it loads the VC server's
 * VMs from the database and builds a MAC-to-VM map. Each call then fetches the set's MAC list from
 * the NSX manager and keeps only MACs found in that map.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall.handler

import com.vmware.cloud.usgmtr.apimsg.{NsxServerT, VcServerT}
import com.vmware.cloud.usgmtr.collect.nsx.firewall.RuleEndpoint
import com.vmware.cloud.usgmtr.commons.{Loggable, UmHttp}
import com.vmware.cloud.usgmtr.schema.UmSchema
import com.vmware.cloud.usgmtr.schema.Vm
import dispatch._
import org.squeryl.PrimitiveTypeMode._

import scala.collection.mutable
import scala.concurrent.ExecutionContext.Implicits.global
import scala.xml.PrettyPrinter

// Process MacSet resources for a DFW rule
class MACSetResourceHandler(nsxServer: NsxServerT, vcServer: VcServerT)
  extends RuleEndpointHandler(nsxServer, vcServer) with Loggable {
  /**
   * Stays null until initMacData runs, and that null marks the lookup as not yet built, so the
   * database is read once per handler.
   */
  var vms: Vector[Vm] = null
  val mac2vm: mutable.Map[String,String] = mutable.Map[String, String]()
  private val printer = new PrettyPrinter(120, 2)

  def initMacData(): Unit = {
    if (vms == null) {
      // Get all VMs for the VC server
      transaction {
        vms = UmSchema.vms.where(vm => vm.vcServerId === vcServer.id).toVector
      }
      if (vms == null) {
        vms = Vector[Vm]()
      }
      vms.foreach(vm => {
        // The mac column may hold several comma-separated addresses: "a,,b" adds keys a and b for
        // this VM's moId, and a missing column adds nothing.
        vm.mac.getOrElse("").split(",").filter(_.nonEmpty).foreach(macA => { mac2vm.put(macA, vm.moId) })
      })
    }
  }

  override def getAllVMsPerEndpoint(endpoint: RuleEndpoint): Seq[String] = {
    val result = scala.collection.mutable.ListBuffer.empty[String]
    initMacData()
    val urlIpSets = "https://" + nsxServer.host + ":" + nsxServer.port + "/api/2.0/services/macset/" + endpoint.value
    logInfo("Calling " + urlIpSets)
    val req = url(urlIpSets).as_!(nsxServer.userName, nsxServer.password)
    // Only a 2xx reply is parsed as XML; any other status or a transport failure ends up in Left.
    val either = UmHttp.Http(req OK as.xml.Elem).either()
    either match {
      case Right(resp) =>
        logDebug(printer.format(resp))
        val sets = (resp \ "value").text.split(",")
        sets.foreach(
          macAddr => {
            mac2vm.get(macAddr) match {
              case Some(vmMoid) =>
                result += vmMoid
              case None =>
            }
          })
      case Left(_) =>
        logError("Could not obtain all MAC sets for NSX manager " + nsxServer.host)
    }
    // Empty on a failed call or when no listed MAC belongs to a known VM.
    result
  }
}
