/*
 * Holds a VM's identity, summary subset, pool, tags, parent ids and annotation, with a one-line
 * text form. The companion takes its property list from VmProps and keeps a mutable name filter.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

import scala.collection.Iterable

case class VirtualMachine(
	moId: String,
	vmName: String,
	summary: VirtualMachineSummarySubset,
	opResourcePoolOrVapp: Option[ResourcePool],
	tags: Iterable[String],
	opParentFolderMoId: Option[String],
	opParentVappMoId: Option[String],
	annotation: String
) {
	import scalaz.Scalaz.ToOptionOpsFromOption
	/**
	 * The guest host name is appended after a space when present, and scalaz's | gives the empty
	 * string otherwise.
	 */
	override def toString: String = s"$moId $vmName${summary.opGuestHostName.map(" " + _) | ""}"
	def formatTags: String = tags.mkString(", ")
}

object VirtualMachine extends ManagedObject() {
	override def names: Seq[String] = VmProps().names()
	/**
	 * VirtualMachine40.isVisible reads this, and an empty array lets every VM name pass.
	 */
	var includeNames = Array[String]()
}
