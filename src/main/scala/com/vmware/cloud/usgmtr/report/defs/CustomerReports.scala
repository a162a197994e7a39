/*
 * A super report with no headings or rows of its own; its content comes from its two subreports,
 * each of which must build an AbstractReport that mixes in SeparateProducts.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.{ReportOptions, ReportRow}

object CustomerReports extends ReportDefinition {
  override def title: String = "Customer Monthly Usage"
  override def id: Int = 25
  override def apply(ro: ReportOptions): CustomerReports = new CustomerReports(AbstractReport.reportOptionsAdjusted(ro))
  override def isSuperReport: Boolean = true
  /**
   * The refined type makes each listed definition's apply return AbstractReport with
   * SeparateProducts, which the compiler checks for every entry.
   */
  override def subreports: Seq[ReportDefinition { def apply(ro: ReportOptions): AbstractReport with SeparateProducts }] =
    Seq(CustomerMonthlyUsageReport, HorizonDaasTenantsReport)
  override def usesCustomers: Boolean = false
  override def usesLicenseSets: Boolean = false
  override def usesSingleMonthSelection: Boolean = true
  /**
   * The output carries customer names even though usesCustomers is false, so no customer selection
   * is asked for.
   */
  override def containsCustomerName: Boolean = true
}

class CustomerReports(ro: ReportOptions) extends AbstractReport {
  /**
    * Super report without content of its own; its data comes from the subreports.
    */
  override def headings: List[String] = Nil
  override def rows: Seq[ReportRow] = Seq()
}
