package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.commons.Loggable

import scala.collection.mutable

/**
 * Object that holds a list of available reports. This is the place to "declare" and register new reports.
 */
object ReportDefinitions extends Loggable {
  /**
   * Define optional report groups as Map of 'group code' to report definitions
   *   An optional group is enabled by its code through ReportSettings.extraReports
   *   and brings all the reports from that group.
   */
  private val optionalReportGroups = Map(
    "deprecated" -> List(BundleReport),
    "diagnostic" -> List(SiteRecoveryManagerReport)
  )

  /**
   * Actual list of all reports.
   */
  private val reports: Set[ReportDefinition] = {
    /**
     * List of normal (aka visible by default) reports.
     */
    val normalReportsList: Set[ReportDefinition] = Set(
      MonthlyUsageReport,
      MonthlyUsageUnitsReport,
      VmsByServerReport,
      CustomerReports,
      VmHistoryReport,
      VsanClusterHistoryReport,
      VcdSummaryReport,
      ProductConfigIssuesReport,
      HorizonDaasTenantsReport
    )

    /**
     * List of additional (aka hidden by default, enabled through ReportSettings.extraReports) reports.
     */
    val extraReportsList: Set[ReportDefinition] = {
      // Unknown group codes are logged and yield None, so they add no reports. The final flatten
      // merges the lists of all enabled groups.
      ReportSettings.extraReports.flatMap(code => {
        optionalReportGroups.get(code).orElse {
          logWarn(s"""No such extra reports group code "$code" """)
          None
        }
      }).flatten
    }

    normalReportsList ++ extraReportsList
  }

  /**
   * Same as reports, but filtered according to settings.
   */
  val webAppReports: Set[ReportDefinition] = {
    // Settings are read once, on first access to this object, so ReportSettings must be set before
    // then.
    if (ReportSettings.showSubreportsSeparately) {
      reports
    }
    else {
      reports.filterNot(_.isSubreport)
    }
  }

  /**
   * Subreports are currently always included in API
   */
  private val tmpApiReports: mutable.Set[ReportDefinition] = mutable.Set.empty[ReportDefinition]
  // Super reports are replaced by their subreports. The set drops subreports that are reached more
  // than once.
  reports.foreach(tmpApiReports ++= _.expanded)

  /**
   * Super reports are excluded from API
   */
  val apiReports: List[ReportDefinition] = tmpApiReports.toList.filterNot(_.isSuperReport).sortBy(_.id)

  /**
   * Verify the uniqueness of report IDs
   */
  private val ids = reports.map(_.id)
  // This runs at initialization, so duplicate IDs make the first access to this object fail.
  assert(reports.size == ids.size, "Duplicate report IDs")

  def forTitle(title: String): Option[ReportDefinition] = {
    // Returns the first match. With duplicate titles, Set iteration order decides which one.
    reports.find(_.title == title)
  }

  /**
   * Map of report IDs to reports.
   */
  private def ir(rds: List[ReportDefinition]): Map[Int, ReportDefinition] = {
    rds.map(report => report.id -> report).toMap
  }

  val reportIdsToReports: Map[Int, ReportDefinition] = ir(reports.toList)
  val apiReportIdsToReports: Map[Int, ReportDefinition] = ir(apiReports)
}
