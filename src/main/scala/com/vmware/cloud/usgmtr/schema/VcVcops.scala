/*
 * Squeryl entity that pairs a vCenter server id with a vCOps server id and uses the pair as its
 * key.
 */
package com.vmware.cloud.usgmtr.schema

import com.vmware.cloud.usgmtr.commons.TimeUtil
import org.squeryl._
import org.squeryl.dsl._
import org.squeryl.PrimitiveTypeMode._

case class VcVcops(vcServerId: Long, vcopsServerId: Long) extends KeyedEntity[CompositeKey2[Long, Long]] {
  override def id: CompositeKey2[Long, Long] = compositeKey(vcServerId, vcopsServerId)
  /**
   * Set once, when the instance is constructed.
   */
  val changed = TimeUtil.tsNow
}
