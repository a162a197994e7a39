/*
 * Calls database functions over the report's time window and maps each result row through a
 * function passed to RawSql.executeQuery.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.schema.RawSql
import com.vmware.cloud.usgmtr.util.InitParams.billingVramCap

trait VcQueries extends QueryHelpers with LicenseSelection {
  /**
   * Column one becomes the key and column two the count; toMap keeps only the last pair for a
   * repeated key.
   */
  def createVmCountsByVc(ro: ReportOptions): Map[Int, Long] = RawSql.executeQuery(
    s"""
      select * from vm_counts_by_vc('${ro.startTime}', '${ro.endTime}', ${licenseIdsArgFromSelection(ro)}, $billingVramCap)
      """,
    rs =>
      (rs.getInt(1), rs.getLong(2))
  ).toMap

  case class HostLicenses(
                           licenseName: String,
                           licenseKey: String,
                           billingCategory: String
                         )

  /**
   * Yields one HostLicenses per result row, read from columns one to three in order.
   */
  def createVcHostsLicenseSummary(ro: ReportOptions, vcServerId: Int): Seq[HostLicenses] = RawSql.executeQuery(
    s""" select * from hosts_license_summary($vcServerId, '${ro.startTime}', '${ro.endTime}')
       """,
    rs => HostLicenses(
      licenseName = rs.getString(1),
      licenseKey = rs.getString(2),
      billingCategory = rs.getString(3)
    )
  )
}
