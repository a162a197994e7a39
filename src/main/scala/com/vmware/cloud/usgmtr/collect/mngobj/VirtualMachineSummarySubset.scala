/*
 * Reduces raw vSphere virtual machine properties, mostly optional, to one serializable record with
 * defaults filled in and yes/no flags precomputed. The companion's apply takes the raw values and
 * builds the case class. Absent counts, sizes and UUIDs become the scalaz monoid zero, while
 * guest, host and product details stay optional.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

import com.vmware.vim25._
import scalaz.Scalaz._

/**
 * Numeric fields and UUIDs are never optional here. Options remain only where absence is kept as
 * information.
 */
case class VirtualMachineSummarySubset(vmMemSize: Long,
                                       vmMemRes: Long,
                                       cpuCount: Int,
                                       nicCount: Int,
                                       opFaultTolerantRole: Option[Int],
                                       opGuestHostName: Option[String],
                                       opGuestFullName: Option[String],
                                       opGuestIpAddress: Option[String],
                                       opHostMoId: Option[String],
                                       powerState: VirtualMachinePowerState,
                                       isOn: Boolean,
                                       isConnected: Boolean,
                                       biosUuid: String,
                                       instanceUuid: String,
                                       isTemplate: Boolean,
                                       opProductName: Option[String]
                                          ) extends Serializable
object VirtualMachineSummarySubset {
  /**
   * Memory, CPU and NIC counts arrive as Option[Int]. A missing value becomes 0 and is widened to
   * Long for the memory fields, so Some(2048) gives vmMemSize 2048 and None gives 0.
   */
  def apply(opHost: Option[ManagedObjectReference],
            powerState: VirtualMachinePowerState,
            connectionState: VirtualMachineConnectionState,
            opGuestSummary: Option[VirtualMachineGuestSummary],
            opMemorySizeMb: Option[Int],
            opMemoryReservation: Option[Int],
            opNumCpu: Option[Int],
            opNicCount: Option[Int],
            opFtInfo: Option[FaultToleranceConfigInfo],
            opConfigGuestFullName: Option[String],
            opUuid: Option[String],
            opInstanceUuid: Option[String],
            template: Boolean,
            opProduct: Option[VAppProductInfo]) = {
    // Guest getters are wrapped in Option(...) so a null value becomes None. isOn holds only for
    // POWERED_ON, so a suspended VM gives false. A product name that is blank after trim, such as
    // "  ", is dropped to None.
    new VirtualMachineSummarySubset(
      vmMemSize = ~opMemorySizeMb
      ,vmMemRes = ~opMemoryReservation
      ,cpuCount = ~opNumCpu
      ,nicCount = ~opNicCount
      ,opFaultTolerantRole = opFtInfo.map(_.getRole)
      ,opGuestHostName = opGuestSummary.flatMap(g => Option(g.getHostName))
      //trying to get the GuestFullName from the config.guestFullName if it is not present in guest.guestFullName
      ,opGuestFullName = opGuestSummary.flatMap(g => Option(g.getGuestFullName)).orElse(opConfigGuestFullName)
      ,opGuestIpAddress = opGuestSummary.flatMap(g => Option(g.getIpAddress))
      ,opHostMoId = opHost.map(_.getValue)
      ,powerState = powerState
      ,isOn = powerState == VirtualMachinePowerState.POWERED_ON
      ,isConnected = connectionState == VirtualMachineConnectionState.CONNECTED
      ,biosUuid = ~opUuid
      ,instanceUuid = ~opInstanceUuid
      ,isTemplate = template
      ,opProductName = (for (productInfo <- opProduct; name = productInfo.getName if name.trim.nonEmpty) yield name)
    )
  }
}
