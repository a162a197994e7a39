package com.vmware.cloud.usgmtr.report.defs

/**
 * Object holding settings for ReportDefinitions
 */
object ReportSettings {
  /**
   * Codes of the optional report groups to enable in the webapp and api.
   */
  var extraReports = Set[String]()

  /**
   * State whether to show/hide subreports separately.
   */
  var showSubreportsSeparately = false
}
