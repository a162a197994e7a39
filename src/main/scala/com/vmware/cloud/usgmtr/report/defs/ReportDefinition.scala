package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.ReportOptions

/**
 * Class that holds information about the scope of report, values that correspond to interactive UI elements,
 * and reference to the actual report that formats the data.
 */
trait ReportDefinition {
    /**
     * Report title - will be shown in the UI.
     */
    def title: String

    /**
     * Report ID used to distinguish between types of reports.
     */
    def id: Int

    /**
     * Create an instance of the report, which can be executed to get the results.
     * @param options options (inputs) the report will run with.
     */
    def apply(options: ReportOptions): AbstractReport

    /**
     * Is this a super report - a report that consists of other "normal" reports.
     * In particular, if the super report is exportable, we will run subreports instead to export.
     * If showSubreportsSeparately is enabled, subreports will show up in the list of reports in the app.
     */
    def isSuperReport: Boolean = false

    /**
     * If true this report will not show up in the main report list in the UI.
     * Currently, is used to treat super reports differently, meaning to show only the subreports.
     *
     * Should be false for all non-super reports.
     */
    def isSubreport: Boolean = false

    /**
     * List subreports of a super report. Empty by default.
     */
    def subreports: Seq[ReportDefinition] = Seq()

    /**
     * Return the subreports of a super report, otherwise just this.
     */
    def expanded: Seq[ReportDefinition] = if (isSuperReport) subreports else Seq(this)

    /**
     * Does this report use the mem cap per VM or per license set
     */
    def usesPerVmMemCap: Boolean = true

    /**
     * Does this report use customer(s) as an input
     */
    def usesCustomers: Boolean = true

    /**
     * Does this report use license sets as an input
     */
    def usesLicenseSets: Boolean = true

    /**
     * Does this report use single month selection or allow to specify range
     */
    def usesSingleMonthSelection: Boolean = false

    /**
     * Can this report be downloaded in JSON format through the API
     */
    def isJsonExportable: Boolean = !isSuperReport

    /**
     * Does this report contain customer name.
     */
    def containsCustomerName: Boolean = false
}
