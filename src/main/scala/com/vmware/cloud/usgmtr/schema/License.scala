/*
 * Maps license rows and builds new ones: the factory picks a category from the license name, while
 * two artificial licenses with fixed codes are fetched or created on demand, and their codes are
 * blanked for display.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode._

case class License(id: Int, name: String, code: String, licenseCategoryId: Int) extends KeyedEntity[Int] {
  lazy val licenseSets = UmSchema.licenseSetLicenses.right(this)
  lazy val hostHistories = UmSchema.licenseToHostHistories.left(this)
  lazy val licenseCategory = UmSchema.categoryToLicenses.right(this)
}

object License {
  private val artificialEsx35Key = "1"
  private val artificialMissingLicenseKey = "2"

  /**
   * Creates an unsaved license with id 0; for example, "vSphere Desktop" gets the perpetual
   * category, while "Evaluation Mode" gets the suffix and the default category. A name with both
   * goes perpetual, unsuffixed.
   */
  def apply(name: String, code: String): License = {
    if (name.contains("desktop") || name.contains("Desktop"))
      License(0, name, code, LicenseCategory.perpetualId)
    else if(name.contains("Evaluation Mode"))
      License(0, name.concat("(as vSphere Enterprise Plus)"), code, LicenseCategory.defaultId)
    else
      License(0, name, code, LicenseCategory.defaultId)
  }

  private val artificialLicenseKeys = List(artificialEsx35Key, artificialMissingLicenseKey)
  // Artificial keys are shown as empty
  def formatKey(key: String) = if (artificialLicenseKeys.contains(key)) "" else key

  /**
   * Each call queries by code and inserts only when no match exists, so it needs an open Squeryl
   * session.
   */
  def artificialEsx35License() = artificial("Licensing Server", artificialEsx35Key)
  def artificialMissingLicense() = artificial("Missing License", artificialMissingLicenseKey)

  // Finds the license with the given code, inserting it if it does not exist yet
  private def artificial(name: String, code: String) = UmSchema.licenses.where(x => x.code === code).headOption.getOrElse(
    UmSchema.licenses.insert(License(0, name, code, LicenseCategory.defaultId)))
}
