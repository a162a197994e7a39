/*
 * Queries an NSX manager's REST API over HTTPS with basic authentication, parses each XML response
 * and records the features it finds as license levels on an NsxTopology. Edge processing first
 * fetches the list of edge ids and then fetches each edge's details, marking edges and bridged
 * switches. Virtual wire processing creates switches on the topology before raising their levels.
 * Server activity monitoring matches VM names reported by NSX to stored VM rows inside a database
 * transaction, then checks each VM's event-control settings. Failed edge or wire requests throw,
 * while activity-monitoring failures are only logged.
 */
package com.vmware.cloud.usgmtr.collect.nsx

import com.vmware.cloud.usgmtr.apimsg.{NsxServerT, VcServerT}
import com.vmware.cloud.usgmtr.collect.nsx.firewall.FirewallFeatureDetector
import com.vmware.cloud.usgmtr.commons.{Loggable, UmHttp}
import com.vmware.cloud.usgmtr.schema.UmSchema
import com.vmware.usgmtr.collect.vc.VCenterBrowser
import org.squeryl.PrimitiveTypeMode._
import dispatch._
import UmHttp.Http
import scala.concurrent.ExecutionContext.Implicits.global

import scala.xml.{Node, PrettyPrinter}

class NsxFeatureDetector(nsx: NsxServerT, vcServer: VcServerT) extends Loggable{

  /**
   * Lines are 120 characters wide with an indent of 2; the printer is only used to format
   * responses for debug logging.
   */
  private val printer = new PrettyPrinter(120, 2)

  /**
   * Searches descendants at any depth, so a match nested under other elements also counts; returns
   * false when no element named subElem exists.
   */
  def hasValueAtNode(node: Node, subElem: String, text: String): Boolean = (node \\ subElem).exists(_.text == text)

  /**
   * getEdgeList throws when its request fails, so no edge is processed; an exception from one edge
   * stops the edges that follow it.
   */
  def processEdgeFeatures(topology: NsxTopology): Unit = {
    val edges = getEdgeList(topology)
    logDebug(s"\n--------------- Found edge list: $edges ------------------------\n")
    for (edge: String <- edges) {
      processEdge(edge, topology)
    }
  }
  def processVirtualWiresFeatures(topology: NsxTopology, vcBrowser: VCenterBrowser): Unit = {
    // Only this single page of up to 10000 wires is requested.
    val urlNsx = s"https://${nsx.host}:${nsx.port}/api/2.0/vdn/virtualwires?pagesize=10000"
    logDebug(s"Calling URL $urlNsx")
    val req = url(urlNsx).as_! (nsx.userName, nsx.password)
    // OK turns a non-2xx status into a failure, and either wraps that failure as a Left instead of
    // failing the future; calling response() blocks until the request completes.
    val response = Http(req OK as.xml.Elem).either

    response() match {
      case Right(resp) =>
        // Switches are created before the license updates below so that each wire id already has a
        // switch.
        topology.createSwitches(resp, vcBrowser)
        logDebug(printer.format(resp))

        val wires = resp \\ "virtualWire"
        for(wr <- wires) {
          (wr \\ "objectId").map(x => x.text).headOption match {
            case Some(wireId) =>
              if(( wr \\ "isUniversal").exists(_.text == "true")){
                topology.updateSwitchLicenseLevel(wireId, 1, "ccNSX")
              }
              // Both spellings of the element are checked, and its presence alone sets HWVTEP,
              // whatever it contains.
              if(!(wr \\ "hardwareGatewayBinding").isEmpty || !(wr \\ "hardwaregatewaybinding").isEmpty){
                topology.updateSwitchLicenseLevel(wireId, 1, "HWVTEP")
              }

            case _ => logWarn(s"NsxFeatureDetector. Unable to find switchId (virtualWire) at $wr")
          }
        }
      case _ =>
        logWarn(s"Request getVirtualWiresFeatures failed for URL $urlNsx")
        throw new Exception(s"Request getVirtualWiresFeatures failed for URL $urlNsx")
    }
  }

  private def getEdgeList(topology: NsxTopology): Seq[String] = {
    val urlNsx = s"https://${nsx.host}:${nsx.port}/api/4.0/edges?pagesize=10000"
    logDebug(s"Calling URL $urlNsx")
    val req = url(urlNsx).as_! (nsx.userName, nsx.password)
    val response = Http(req OK as.xml.Elem).either

    response() match {
      case Right(resp) =>
        logDebug(printer.format(resp))
        (resp \\ "edgePage" \ "edgeSummary" \ "id" ).map(_.text)
      case _ =>
        logWarn(s"Request failed for Url $urlNsx")
        throw new Exception(s"Request failed for Url $urlNsx")
    }
  }

  private def processEdge(edgeId: String, topology: NsxTopology): Unit = {
    val urlNsx = s"https://${nsx.host}:${nsx.port}/api/4.0/edges/$edgeId"
    logDebug(s"Calling URL $urlNsx")
    val req = url(urlNsx).as_! (nsx.userName, nsx.password)
    val response = Http(req OK as.xml.Elem).either

    response() match {
      case Right(resp) =>
        logDebug(printer.format(resp))
        topology.addEdgeInfo(resp)

        // Any isUniversal element in the edge document with text "true", in any letter case, marks
        // the edge.
        if(!(resp \\ "isUniversal").map(_.text).filter(_.equalsIgnoreCase("true")).isEmpty){
          topology.updateEdgeLicenseLevel(edgeId, 1, "ccNSX")
        }

        (resp \\ "features" \\ "bridges" ).foreach{node =>{
          (node \\ "bridge" \\ "virtualWire").map(_.text).foreach{vwId => {
            // A wire listed under several bridges gets this update once per listing.
            topology.updateSwitchLicenseLevel(vwId, 2, "SWL2")
          }}
        }}

        if(!(resp \\ "routing" \\ "routingGlobalConfig" \\ "ecmp" ).map(_.text).filter(_.equalsIgnoreCase("true")).isEmpty){
          topology.updateEdgeLicenseLevel(edgeId, 2, "Ecmp")
        }

        if(!(resp \\ "features" \\ "l2Vpn" \\ "enabled" ).map(_.text).filter(_.equalsIgnoreCase("true")).isEmpty){
          topology.updateEdgeLicenseLevel(edgeId, 1, "rGW")
        }
      case _ =>
        logWarn(s"Request failed for Url $urlNsx")
        throw new Exception(s"Request failed for Url $urlNsx")
    }
  }

  /**
   * The Squeryl query needs the transaction; the HTTP check for each VM also runs inside it. If
   * several rows share a name, only the first is checked.
   */
  def processServerActivityMonitoring(vcId: Int, topology: NsxTopology): Unit ={
    val vmNames = getServerActivityMonitoring()
    transaction {
      vmNames.foreach{vmN =>
        UmSchema.vms.where(p => p.vcName === vmN and p.vcServerId === vcId).headOption match {
          case Some(vm) => checkServerActivityMonitoringForVM(vm.moId, topology)
          case _ => logWarn(s"Not found Vm with name $vmN at vc with ID=$vcId")
        }
      }
    }
  }

  def detectFirewallUsage(topology: NsxTopology, vcBrowser: VCenterBrowser): Unit = {
    val firewallDetector = new FirewallFeatureDetector(nsx, vcServer, topology)
    val affectedVMs = firewallDetector.findAffectedVMs(vcBrowser)
    // Each affected VM gets DFW at level 2.
    affectedVMs.foreach{vm => topology.updateVmLicenseLevel(vm, 2, "DFW")}
  }

  private def getServerActivityMonitoring(): Seq[String] = {
    val urlNsx = s"https://${nsx.host}:${nsx.port}/api/3.0/ai/vm"
    logDebug(s"Calling URL $urlNsx")
    val req = url(urlNsx).as_! (nsx.userName, nsx.password)
    val response = Http(req OK as.xml.Elem).either

    response() match {
      case Right(resp) =>
        logDebug(printer.format(resp))
        // An empty result on failure means no VM is checked.
        resp \\ "aiVirtualMachine" \\ "name" map(_.text)
      case _ =>
        logWarn(s"Request failed for Url $urlNsx")
        Seq()
    }
  }

  private def checkServerActivityMonitoringForVM(vmMoId: String, topology: NsxTopology): Unit = {
    val urlNsx = s"https://${nsx.host}:${nsx.port}/api/1.0/eventcontrol/config/vm/$vmMoId"
    logDebug(s"Calling URL $urlNsx")
    val req = url(urlNsx).as_! (nsx.userName, nsx.password)
    val response = Http(req OK as.xml.Elem).either

    response() match {
      case Right(resp) =>
        logDebug(printer.format(resp))
        val actions = resp \\ "actions" \\ "action"
        actions.foreach { act =>
          // A missing type or value defaults to "None", which never matches, so that action is
          // skipped.
          val actionType = (act \\ "type").map(_.text).headOption.getOrElse("None")
          if (actionType == "per_vm_config") {
            val actionValue = (act \\ "value").map(_.text).headOption.getOrElse("None")
            if(actionValue == "enabled") {
              logDebug(s"Found NSX ServerActivityMonitoring feature for VM $vmMoId")
              topology.updateVmLicenseLevel(vmMoId, 2, "SAM")
            }
          }
        }

      case _ =>
        logWarn(s"Request failed for Url $urlNsx")
    }
  }

}
