/*
 * Builds the Site Recovery Manager report; the companion adjusts the options before constructing
 * it, and rows maps each srmDetails record to five cells in heading order.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.{ReportOptions, ReportRow}

import scalaz.Scalaz._

private[report] class SiteRecoveryManagerReport(ro: ReportOptions) extends AbstractReport with SrmQueries {
  def headings: List[String] = List(
    "Name",
    "BIOS UUID",
    "Guest Hostname",
    "MO ID",
    "Customer"
  )

  override def rows: Iterable[ReportRow] =
    srmDetails(ro).map { pd =>
      ReportRow(
        List(
          pd.name,
          pd.biosUuid,
          ~pd.guestHostName,
          ~pd.vmMoId,
          ~pd.customer
        )
      )
    }
}

object SiteRecoveryManagerReport extends ReportDefinition {
  def title: String = "Site Recovery Manager"

  def id: Int = 6

  def apply(ro: ReportOptions): SiteRecoveryManagerReport = {
    val adjustedRo = AbstractReport.reportOptionsAdjusted(ro)
    new SiteRecoveryManagerReport(adjustedRo)
  }

  override def usesPerVmMemCap: Boolean = false

  override def usesCustomers: Boolean = false

  override def usesLicenseSets: Boolean = false
}
