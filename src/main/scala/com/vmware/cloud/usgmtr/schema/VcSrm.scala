package com.vmware.cloud.usgmtr.schema

import org.squeryl._
import org.squeryl.PrimitiveTypeMode._

case class VcSrm(id: Int, vcServerId: Int, srmHostnames: String, updating: Boolean) extends KeyedEntity[Int]

object VcSrm {
  // First SRM entry registered for the given vCenter server, if any
  def forVc(id: Int) = inTransaction {
    // The query has no ordering, so if several rows match, which one comes back is unspecified.
    UmSchema.vcSrms.where(_.vcServerId === id).headOption
  }
}
