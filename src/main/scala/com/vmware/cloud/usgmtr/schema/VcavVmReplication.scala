/*
 * Records one VM replication per row, with its sites, direction and period, and reads back all
 * rows for a given year and month inside a transaction.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.dsl.CompositeKey5
import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode._
import UmSchema._

case class VcavVmReplication(vmId: String, vmName: String, sourceSite: String, destinationSite: String,
  direction: String, isMigration: Boolean, year: Int, month: Int)
  extends KeyedEntity[CompositeKey5[String, String, Boolean, Int, Int]] {
  /**
   * vmName, destinationSite and direction are not part of the key, so rows that differ only in
   * them share one key.
   */
  def id = compositeKey(vmId, sourceSite, isMigration, year, month)
}

object VcavVmReplication {
  def getAllReplicationsByYearAndMonth(year: Int, month: Int): List[VcavVmReplication] = {
    inTransaction { from(vcavVmReplications)(r => where(r.month === month and r.year === year) select r).toList }
  }
}
