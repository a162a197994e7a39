/*
 * Holds a BIOS UUID and name for one year and month, as a Squeryl entity keyed by an Int id that
 * starts at 0.
 */
package com.vmware.cloud.usgmtr.schema
import org.squeryl.{KeyedEntity}

case class ProtectedUuidMonth(
                                biosUuid: String,
                                name: String,
                                year: Int,
                                month: Int) extends KeyedEntity[Int] {
  val id: Int = 0
}
