/*
 * Renders a table row per license, each with an ajax dropdown for changing the license's category.
 * Choosing a category saves the license, then brings every current host history whose category
 * differs from its license's back in line. Recent non-billable ones are corrected in place; others
 * get a new history record.
 */
package com.vmware.cloud.usgmtr.snippet

import com.vmware.cloud.usgmtr.commons.TimeUtil.tsNow
import com.vmware.cloud.usgmtr.schema.{HistoryRange, HostHistory, License, LicenseCategory, UmSchema}
import net.liftweb.common.Full
import net.liftweb.http.SHtml.ajaxSelect
import net.liftweb.http.js.JsCmds
import net.liftweb.util.CssSel
import net.liftweb.util.Helpers.strToCssBindPromoter
import org.squeryl.PrimitiveTypeMode._

class LicenseCategories extends VcenterElements with HistoryRange {
  /**
   * Read once per snippet instance, so every row's dropdown offers the same name-sorted options.
   */
  private val licenseCategories = UmSchema.licenseCategories.toList.sortBy(_.name)

  def render: CssSel = {
    "#row" #> UmSchema.licenses.toSeq.map { license =>
      "#category" #> ajaxSelect(licenseCategories map { licCat => (licCat.id.toString, LicenseCategory.name(licCat.id)) },
        Full(license.licenseCategoryId.toString), categoryId => {
          // Option values are category ids as strings, so the selection parses back to an id.
          val updatedLicense = license.copy(licenseCategoryId = categoryId.toInt)
          UmSchema.licenses.update(updatedLicense)

          // Current host histories using this license whose category differs from the license's new one
          case class HostHistoryLicense(hostHistory: HostHistory, license: License)
          // Matches current histories (nextTime at FarFuture) on all licenses, not only the one
          // just changed.
          val q = join(UmSchema.hostHistories, UmSchema.licenses)((hostHistory, license) =>
            where((hostHistory.nextTime === FarFuture) and (hostHistory.licenseCategoryId <> license.licenseCategoryId))
              .select(HostHistoryLicense(hostHistory, license)) on (hostHistory.licenseId === license.id))
          for (hostHistoryLicense <- q) {
            val hostHistory = hostHistoryLicense.hostHistory
            val license = hostHistoryLicense.license
            val isBillable = UmSchema.licenseCategories.where(
              lc => (lc.id === license.licenseCategoryId) and (lc.billable === true)).headOption.isDefined
            // Compares whole seconds: a history made 1800 seconds ago under a non-billable
            // category is updated, while one made 4000 seconds ago gets a new record.
            if (!isBillable && tsNow.getTime / 1000 - hostHistory.time.getTime / 1000 <= 3600) {
              // The original record was just made within the last hour. Its license category should be updated.
              update(UmSchema.hostHistories)(h =>
                where(h.id === hostHistory.id)
                  set(h.licenseCategoryId := license.licenseCategoryId))
            } else {
              hostHistory.copy(time = tsNow, licenseCategoryId = license.licenseCategoryId).add(Some(hostHistory.id))
            }
          }

          // The browser needs no response after the save.
          JsCmds.Noop
        }) &
      "#name" #> license.name &
      "#code" #> License.formatKey(license.code) &
      "#dnsName" #> vCenterElements(NameCode(license.name, license.code))
    }
  }
}
