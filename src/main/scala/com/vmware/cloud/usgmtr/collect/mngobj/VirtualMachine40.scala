/*
 * Wraps the full vSphere VM summary and related properties, and derives memory, CPU, NIC, guest
 * and host values from the summary's config, guest and runtime parts. The companion lists nine
 * property paths, and apply reads them through PropertiesGetter, matching the resource pool
 * reference against the supplied pools by moId. isVisible combines the connection state, an
 * excluded-product check and the name filter kept on VirtualMachine.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

import com.vmware.cloud.usgmtr.collect.Products
import com.vmware.cloud.usgmtr.collect.vc.PropertiesGetter
import com.vmware.cloud.usgmtr.collect.vc.PropertiesRetriever.Properties
import com.vmware.vim25._
import org.apache.commons.logging.LogFactory

import scala.collection.Iterable

case class VirtualMachine40(
	moId: String,
	vmName: String,
	opMemoryAllocation: Option[ResourceAllocationInfo],
	summary: VirtualMachineSummary,
	net: ArrayOfGuestNicInfo,
	opResourcePoolOrVapp: Option[ResourcePool],
	storage: VirtualMachineStorageInfo,
	tags: ArrayOfTag,
	opParentFolder: Option[ManagedObjectReference],
	annotation: String
) {

	private val log = LogFactory.getLog(getClass)

	/**
	 * These vals are evaluated once at construction, so they reflect the summary as it was when
	 * the record was built.
	 */
	val config = summary.getConfig

	val vmMemSize: Long = config.getMemorySizeMB.longValue()
	val cpuCount: Int = config.getNumCpu
	val nicCount: Int = config.getNumEthernetCards()
	/**
	 * This is None when the config has no FT info.
	 */
	val opFaultTolerantRole: Option[Int] = Option(config.getFtInfo).map(_.getRole)

	val guest = summary.getGuest
	val opGuestHostName: Option[String] =
		Option(guest.getHostName)
	val opGuestFullName: Option[String] =
		// Prefers the guest summary's full name and falls back to the configured guest name when
		// the guest reports none.
		Option(guest.getGuestFullName) orElse Option(config.getGuestFullName)
	val opGuestIpAddress: Option[String] = Option(guest.getIpAddress)

	val host = summary.getRuntime.getHost

	/**
	 * A missing product or an empty product name yields None, which productNameIn treats as not
	 * excluded.
	 */
	private val opProductName: Option[String] =
		for {
			product <- Option(summary.getConfig.getProduct)
			name = product.getName
			if name != ""
		} yield name

	def formatTags: String = {
		import scala.collection.JavaConversions.asScalaBuffer
		tags.getTag.map(_.getKey).mkString(", ")
	}

	val runtime = summary.getRuntime

	def isOn =
		runtime.getPowerState == VirtualMachinePowerState.POWERED_ON

	def isConnected =
		runtime.getConnectionState == VirtualMachineConnectionState.CONNECTED

	/**
	 * Example: a connected VM named "db1" with no product passes when includeNames is empty or
	 * contains "db1".
	 */
	def isVisible: Boolean = {
		import VirtualMachine.includeNames
		isConnected &&
			!productNameIn(Products.unreportedProducts) &&
			(includeNames.isEmpty || includeNames.contains(vmName))
	}

	import scalaz.Scalaz.ToOptionOpsFromOption

	/**
	 * Returns false when no product name is known.
	 */
	private def productNameIn(names: List[String]): Boolean =
		(opProductName map {
			names contains _
		}) | false

}

object VirtualMachine40 extends ManagedObject() {
	override def names: List[String] = List(
		"name",
		"config.memoryAllocation",
		"summary",
		"guest.net",
		"resourcePool",
		"storage",
		"tag",
		"parent",
		"config.annotation"
	)

	var includeNames = Array[String]()

	def apply(vcVersion: Seq[Int], moId: String, props: Properties, resourcePools: Iterable[ResourcePool]): VirtualMachine40 = {
		val p = new PropertiesGetter(props, names)

		import scalaz.Scalaz.ToOptionOpsFromOption

		// This is None if the VM has no pool reference or no pool in resourcePools has that moId.
		val opResourcePool =
			for {
				poolMoref <- p("resourcePool").ov[ManagedObjectReference]
				pool <- resourcePools.find(_.moId == poolMoref.getValue)
			} yield pool

		// An unset annotation becomes the empty string through scalaz's | operator.
		new VirtualMachine40(
			moId = moId,
			vmName = p("name").v[String],
			opMemoryAllocation = p("config.memoryAllocation").ov[ResourceAllocationInfo],
			summary = p("summary").v[VirtualMachineSummary],
			net = p("guest.net").v[ArrayOfGuestNicInfo],
			opResourcePoolOrVapp = opResourcePool,
			storage = p("storage").v[VirtualMachineStorageInfo],
			tags = p("tag").v[ArrayOfTag],
			opParentFolder = p("parent").ov[ManagedObjectReference],
			annotation = p("config.annotation").ov[String] | ""
		)
	}
}
