/*
 * Turns a flat list of MoProperty values into a typed VM record. Apply indexes the properties by
 * name and reads each VmProps key. It maps optional MoRefs to their moId and defaults a missing FT
 * role to zero. A required key that is missing is rethrown as MoPropertyNotSet. The IP and MAC
 * fields are built separately by scanning the raw list for the guest NIC and device properties,
 * joining the addresses with commas and cutting the result to below 128 characters.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

import com.vmware.cloud.usgmtr.apimsg.{MoRef, MoProperty, MoPropertyNotSet}
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.vim25.{ArrayOfGuestNicInfo, ArrayOfVirtualDevice, VirtualEthernetCard, VirtualMachineConnectionState}
import com.vmware.vim25.VirtualMachinePowerState

case class VirtualMachine2(
	name: String,
	opParentFolder: Option[String],
	opParentVapp: Option[String],
	ftRole: Int,
	host: MoRef,
	opGuestHostName: Option[String],
	opIpAddress: Option[String],
	mac: Option[String],
	uuid: String,
	instanceUuid: String,
	opFullName: Option[String],
	powerState: VirtualMachinePowerState,
	connState: VirtualMachineConnectionState,
	opGuestFullName: Option[String],
	memorySizeMb: Int,
	memoryReservation: Int,
	numCpu: Int,
	template: Boolean,
	opResourcePoolMoId: Option[String]
) {

}

object VirtualMachine2 extends Loggable{

	def apply(ps: Iterable[MoProperty]): VirtualMachine2 = {
		import VmProps._
		import scalaz.Scalaz.{ToOptionOpsFromOption, intInstance}
		// If a name appears twice, the later entry replaces the earlier one in the map, while the
		// calc methods scan the raw list and see every entry.
		val props = ps.map(p => (p.name, p)).toMap
		// Map.apply throws NoSuchElementException for a missing key, so an absent required
		// property ends up as MoPropertyNotSet carrying that message. For FtRole, the ~ operator
		// with intInstance turns None into 0.
		try {
			new VirtualMachine2(
				name = props(Name).getVal[String],
				opParentFolder = props(Parent).getOpVal[MoRef].map(_.moId),
				opParentVapp = props(ParentVapp).getOpVal[MoRef].map(_.moId),
				ftRole = ~props(FtRole).getOpVal[Int],
				host = props(Host).getVal[MoRef],
				opGuestHostName = props(GuestHostName).getOpVal[String],
				opIpAddress = Some(calcIpsValue(ps)),
				mac = Some(calcMacAddrValue(ps)),
				uuid = props(Uuid).getVal[String],
				instanceUuid = props(InstanceUuid).getVal[String],
				opFullName = props(ProductName).getOpVal[String],
				powerState = props(PowerState).getVal[VirtualMachinePowerState],
				connState = props(ConnectionState).getVal[VirtualMachineConnectionState],
				opGuestFullName = props(GuestFullName).getOpVal[String],
				memorySizeMb = props(MemorySizeMb).getVal[Int],
				memoryReservation = props(MemoryReservation).getVal[Int],
				numCpu = props(NumCpu).getVal[Int],
				template = props(Template).getVal[Boolean],
				opResourcePoolMoId = props(RsrcPool).getOpVal[MoRef].map(_.moId)
			)
		} catch {
			case ex: NoSuchElementException =>
				throw new MoPropertyNotSet(ex.getMessage)
		}
	}

	/**
	 * Collects the MAC address of every VirtualEthernetCard in each device property, skipping null
	 * or empty ones. Other device types contribute nothing.
	 */
	def calcMacAddrValue(ps: Iterable[MoProperty]): String = {
		import scala.collection.JavaConversions.asScalaBuffer
		val macAddr = new StringBuilder("")
		ps
			.filter({ p => p.name == VmProps.Device })
			.map({ devData =>
				devData.getVal[ArrayOfVirtualDevice].getVirtualDevice.foreach({ dev =>
					dev match {
						case eth: VirtualEthernetCard => {
							val mc = eth.getMacAddress
							if (mc != null && mc.length > 0) {
								// A comma is written only before the second and later addresses,
								// so the result has no leading or trailing separator.
								if (macAddr.length > 0) macAddr += ','
								macAddr ++= mc
							}
						}
						case _ =>
					}
				})
			})
		// Seven 17-character MACs join to 7*17+6=125 characters and are kept. Eight join to 143,
		// so everything from the last comma on is removed, leaving 125.
		var mac = macAddr.toString
		// drop trailing entries until the value is shorter than 128 characters
		while (mac.length >= 128) mac = mac.substring(0, mac.lastIndexOf(','))
		mac
	}

	/**
	 * Joins every IP address of every guest NIC across all guest.net properties with commas, in
	 * list order.
	 */
	def calcIpsValue(ps: Iterable[MoProperty]): String = {
		import scala.collection.JavaConversions.asScalaBuffer
		val ips = new StringBuilder("")
		ps
			.filter({ p => p.name == VmProps.GuestNicInfo })
			.map({ nicInfoArr =>
				val nicInfoData = nicInfoArr.getVal[ArrayOfGuestNicInfo].getGuestNicInfo
				nicInfoData.foreach({ nicInfo =>
					nicInfo.getIpAddress.foreach({ ip =>
						if (ips.length > 0) ips += ','
						ips ++= ip
					})
				})
			})
		// drop trailing entries until the value is shorter than 128 characters
		var res = ips.toString
		// Nine 15-character IPv4 addresses join to 143 characters, so the last comma and address
		// are cut, giving 127. Eight addresses, at 127, are kept.
		while (res.length >= 128) res = res.substring(0, res.lastIndexOf(','))
		res
	}
}
