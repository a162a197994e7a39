package com.vmware.cloud.usgmtr.snippet

import com.vmware.cloud.usgmtr.schema.UmSchema.hostLatests
import com.vmware.cloud.usgmtr.schema.UmSchema.licenses
import com.vmware.cloud.usgmtr.schema.UmSchema.vcServers
import org.squeryl.PrimitiveTypeMode.from
import org.squeryl.PrimitiveTypeMode.int2ScalarInt
import org.squeryl.PrimitiveTypeMode.where
import scala.xml.Text
import scalaz.Scalaz.ToOptionOpsFromOption

trait VcenterElements {
   protected case class NameCode(name: String, code: String)

   // vCenters on which hosts with each license run, distinct and sorted by host
   private val nameCodeToVcentersMap = {
      val nameCodeVcs = from(licenses, hostLatests, vcServers)((l, h, v) => where(h.licenseId === l.id and h.vcServerId === v.id) select(NameCode(l.name, l.code) -> v)).toSeq
      nameCodeVcs groupBy (_._1) mapValues (_.map(_._2).distinct.sortBy(_.host))
   }

   protected def vCenterElements(nameCode: NameCode) = {
      val vcServers = nameCodeToVcentersMap.get(nameCode) | Seq()
      <span>{vcServers.map(vc => List(<span class={if (vc.active) "activeVcServerHost" else "inactiveVcServerHost"}>{vc.host}</span>, Text(", "))).flatten.flatten dropRight (1)}</span>
   }
}
