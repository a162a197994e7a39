/*
 * Defines a single-month usage report that builds no table of its own and instead collects a fixed
 * list of subreports, minus any suppressed ones, with no customer or license-set selection.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.{ReportOptions, ReportRow}
import com.vmware.cloud.usgmtr.util.InitParams

object MonthlyUsageReport extends ReportDefinition {
  def title: String = "Monthly Usage"

  def id: Int = 20

  /**
   * Options are adjusted by AbstractReport before construction, so the instance never holds the
   * raw input.
   */
  def apply(ro: ReportOptions): MonthlyUsageReport = {
    new MonthlyUsageReport(AbstractReport.reportOptionsAdjusted(ro))
  }

  override def isSuperReport: Boolean = true

  // Subreports whose ids are listed in the suppressSubreports init parameter are left out
  override def subreports: Seq[ReportDefinition] = Seq(
    MonthlyUsageUnitsReport, VsanByServerReport, VmsByServerReport, VcdSummaryReport, ProductConfigIssuesReport
  ).filterNot(x => InitParams.suppressSubreports.contains(x.id.toString))

  override def usesCustomers = false
  override def usesLicenseSets = false
  override def usesSingleMonthSelection: Boolean = true
}

/**
 * Headings and rows are both empty because the content comes from the subreports.
 */
class MonthlyUsageReport(private[this] val ro: ReportOptions) extends AbstractReport {
  def headings: List[String] = Nil
  override def rows: Seq[ReportRow] = Seq()
}
