/*
 * Registers the Bundles report (id 17, one month selected, no customer or license-set choice) and
 * builds its rows, turning each bundle result into the bundle name plus billed RAM GB-hours, hours
 * and average.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.{ReportOptions, ReportRow}

object BundleReport extends ReportDefinition {
  override def title: String = "Bundles"
  override def id: Int = 17
  override def apply(ro: ReportOptions): BundleReport = new BundleReport(AbstractReport.reportOptionsAdjusted(ro))
  override def usesCustomers: Boolean = false
  override def usesLicenseSets: Boolean = false
  override def usesSingleMonthSelection: Boolean = true
}

private[report] class BundleReport(ro: ReportOptions) extends AbstractReport with BundleQueries {
  override def headings: List[String] = List("vCloud Service Provider Bundle", Headings.BilledRamGbh, "Hours", "Average")
  /**
   * Columns 1 to 3 hold the three numbers, so they are right-aligned while the bundle name in
   * column 0 is not.
   */
  override def rightAlignedCols: Set[Int] = Set(1, 2, 3)
  override def rows: Iterable[ReportRow] = {
    val fnum = fmtNum[Any](ro.formatted) _

    // bundleRows gives a map whose values are collections of results; flattening them yields one
    // row per result, in the map's iteration order.
    bundleRows(ro).values.flatMap(_.map { r =>
      val cols = List(r.bundle.name, fnum(r.cappedBilledVramGbHours), fnum(r.hoursInPeriod), fnum(r.average))
      new ReportRow(cols)
    })
  }
}
