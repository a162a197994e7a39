package com.vmware.cloud.usgmtr.collect.vc

import com.vmware.cloud.usgmtr.collect.mngobj.VirtualMachine40
import com.vmware.cloud.usgmtr.collect.vc.PropertiesRetriever.Properties
import com.vmware.cloud.usgmtr.commons.Loggable

/**
 * The VMs of a 4.0 snapshot that are metered: those whose properties came back complete (a VM
 * being created or removed may lack them), and no templates.
 */
object VmFilter extends Loggable {
  val required40 = Seq("name", "summary", "guest.net", "storage", "tag")

  def filterProperties40(props: Map[String, Properties]): Map[String, Properties] = {
    val (complete, partial) = props.partition { case (_, p) => required40.forall(p.propertiesMap.contains) }
    if (partial.nonEmpty) logInfo(s"Skipping ${partial.size} VMs with incomplete properties: ${partial.keys.mkString(", ")}")
    complete
  }

  def filter40(vms: Iterable[VirtualMachine40]): Seq[VirtualMachine40] = vms.filterNot(_.config.isTemplate).toSeq
}
