/*
 * Holds license categories and their fixed ids, with 1 as the default.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode._

case class LicenseCategory(name: String, billable: Boolean) extends KeyedEntity[Int] {
  val id: Int = 0

  lazy val licenses = UmSchema.categoryToLicenses.left(this)
}

object LicenseCategory {
  val vsppId = 1
  val demoId = 2
  val perpetualId = 3

  val defaultId = vsppId

  /**
   * Maps an id to its label; for example, 1 gives "VCPP", and any id other than 1, 2 or 3 gives
   * "Unknown".
   */
  def name(id: Int): String = {
    if (vsppId == id) "VCPP"
    else if (demoId == id) "Demo"
    else if (perpetualId == id) "Perpetual"
    else "Unknown"
  }
}
