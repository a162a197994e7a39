/*
 * Defines VM property paths as constants on the companion. The class lists nineteen of them for
 * VirtualMachine's names, and its wrapper P sorts a looked-up property into set, unset or not
 * retrieved.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

case class VmProps() {

	import VmProps._

	// A property name with an optional check against the server version.
	case class P[A](
		propName: PropName,
		versionCheckFn: Option[Seq[Int] => Boolean] = None
	) {
		// Some(Some(_)): value set, Some(None): unset, None: not retrieved
		def getFn(propsMap: Map[PropName, Option[Any]]): PropVal[A] =
			propsMap.get(propName) match {
				// asInstanceOf on the erased type A is unchecked, so a wrong type only fails
				// later, when the value is used.
				case Some(Some(value)) => new FullVal[A](value.asInstanceOf[A])
				case Some(None) => new Unset[A]()
				case None => new NotPresent[A]()
			}

		override def toString: PropName = propName
	}

	/**
	 * Device and GuestNicInfo are included here, and VirtualMachine2 reads them only through
	 * calcMacAddrValue and calcIpsValue.
	 */
	def names() = Seq[PropName](
		Name, Parent, ParentVapp, FtRole, Host, GuestHostName, GuestNicInfo,
		Uuid, InstanceUuid, ProductName, PowerState, ConnectionState,
		GuestFullName, MemorySizeMb, MemoryReservation, NumCpu, Template,
		RsrcPool, Device
	)

}

object VmProps {
	/**
	 * A plain alias, so property paths stay interchangeable with any String.
	 */
	type PropName = String
	/* String constants of the managed entities' properties.  */
	val Name = "name"
	val Parent = "parent"
	val ParentVapp = "parentVApp"
	val FtRole = "summary.config.ftInfo.role"
	val Host = "summary.runtime.host"
	val GuestHostName = "summary.guest.hostName"
	val GuestNicInfo = "guest.net"
	val Uuid = "summary.config.uuid"
	val InstanceUuid = "summary.config.instanceUuid"
	val ProductName = "summary.config.product.name"
	val PowerState = "summary.runtime.powerState"
	val ConnectionState = "summary.runtime.connectionState"
	val GuestFullName = "summary.guest.guestFullName"
	val MemorySizeMb = "summary.config.memorySizeMB"
	val MemoryReservation = "summary.config.memoryReservation"
	val NumCpu = "summary.config.numCpu"
	val Template = "summary.config.template"
	val RsrcPool = "resourcePool"
	val Device = "config.hardware.device"

}
