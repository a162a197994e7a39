package com.vmware.cloud.usgmtr.model

import com.vmware.cloud.usgmtr.apimsg.ChangeSet
import com.vmware.cloud.usgmtr.collect.vc.PropRdr

/**
 * The change sets of one batch grouped by managed object type (e.g. "VirtualMachine"), each group
 * in the order the vCenter Server reported it.
 */
class ChangeSetsByType(changeSets: Iterable[ChangeSet]) {
  val groupedChangeSets: Map[String, Iterable[ChangeSet]] = changeSets.groupBy(_.moType)

  /** f applied to each change set of the type with a reader of its properties; none: empty. */
  def withType[A](moType: String)(f: (ChangeSet, PropRdr) => A): Seq[A] =
    groupedChangeSets.getOrElse(moType, Nil).toSeq.map(cs => f(cs, PropRdr(cs.props)))
}
