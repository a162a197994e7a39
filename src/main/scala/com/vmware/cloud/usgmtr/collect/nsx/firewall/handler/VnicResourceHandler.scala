/*
 * Maps a firewall rule endpoint holding a vNIC value to the managed object id of its VM. On first
 * use, the VMs of this handler's vCenter server are read from the database into a map keyed by
 * instance UUID, and every later lookup reads that map.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall.handler

import com.vmware.cloud.usgmtr.apimsg.{NsxServerT, VcServerT}
import com.vmware.cloud.usgmtr.collect.nsx.firewall.RuleEndpoint
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.schema.UmSchema
import com.vmware.cloud.usgmtr.schema.Vm
import org.squeryl.PrimitiveTypeMode._

import scala.collection.mutable
import scala.xml.PrettyPrinter

/**
 * Handler class to handle rule endpoints which contains list of VNICs.
 * VNIC values are UUID strings com.vmware.vim.binding.ws.dfw.types.vnic.VirtualNics.
 *
 * Example: For <fdw-specific-vnic> entity:  564d8042f71dde4f-95a089f12e8f2bc7.000
 */
class VnicResourceHandler(nsxServer: NsxServerT, vcServer: VcServerT) extends RuleEndpointHandler(nsxServer, vcServer) with Loggable {

  /**
   * Stays null until the first load, and that null check is the only thing that stops a second
   * query.
   */
  var vms: Vector[Vm] = null
  val uuid2vm = mutable.Map[String, String]() // <vm.instanceUuid, vm.moId> Map

  private val printer = new PrettyPrinter(120, 2)

  import scala.collection.mutable.ListBuffer

  def initUuid2Vm(): Unit = {
    if (vms == null) {
      transaction {
        vms = UmSchema.vms.where(
          vm =>
            vm.vcServerId === vcServer.id
        ).toVector
      }
      if (vms == null) {
        vms = Vector.empty[Vm]
      }
      vms foreach (vm => {
        uuid2vm.put(vm.instanceUuid, vm.moId)
      })
    }
  }

  override def getAllVMsPerEndpoint(endpoint: RuleEndpoint): Seq[String] = {
    val result = ListBuffer[String]()
    initUuid2Vm()
    try {
      // Keeps the text before the first dot, so 564d8042f71dde4f-95a089f12e8f2bc7.000 gives
      // 564d8042f71dde4f-95a089f12e8f2bc7; with no dot, indexOf returns -1, substring throws, and
      // the catch below logs it and returns an empty result.
      val uuid = endpoint.value.substring(0, endpoint.value.indexOf('.'))
      uuid2vm.get(uuid) match {
        case Some(vm_moid) =>
          result += (vm_moid)
        case _ => // Unable to match uuid with vm
      }
    } catch {
      case e: Exception => logWarn("Unable to process FDW vNIC value " + endpoint.value, e)
    }
    result
  }
}
