package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import org.squeryl.dsl.CompositeKey2
import org.squeryl.PrimitiveTypeMode._

/* Mapping class to map between VcdServer and Customer. Used for M:N mapping between the two.
 */
case class VcdServerCustomer(vcdServerId: Int, customerId: Int) extends KeyedEntity[CompositeKey2[Int, Int]] {
  /**
   * Keying on both ids lets each server-customer pair appear only once, while either side may
   * still map to many.
   */
  def id = compositeKey(vcdServerId, customerId)
}
