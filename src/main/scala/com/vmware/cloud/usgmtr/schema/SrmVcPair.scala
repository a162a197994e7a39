/*
 * Keyed entity linking two vcServer ids, looked up by the first id.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode._

case class SrmVcPair(id: Int, vcServerId1: Int, vcServerId2: Int) extends KeyedEntity[Int]

object SrmVcPair {
  def forId1(id: Int): Option[SrmVcPair] = inTransaction {
    // Yields None when no row matches, and keeps only the first match when several match.
    UmSchema.srmVcPairs.where(p => p.vcServerId1 === id).headOption
  }
}
