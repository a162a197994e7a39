package com.vmware.cloud.usgmtr.snippet

import com.vmware.cloud.usgmtr._
import comet._
import com.vmware.cloud.usgmtr.commons._
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.report._
import defs.ReportDefinitions._
import com.vmware.cloud.usgmtr.schema._
import defs.{ReportDefinition, ReportDefinitions}
import net.liftweb._
import http.SHtml._
import http._
import js._
import JsCmds._
import net.liftweb.util._
import Helpers._
import scala.xml.{Elem, Node, NodeSeq}
import org.squeryl.PrimitiveTypeMode._
import org.scala_tools.time.Imports._
import common._
import Box._
import scalaz.Scalaz._

/**
 * The snippet that sets up the report-generating screen.
 */
class Report extends DateSelMethods with Forms with Loggable {

  private val reportOptions = Report.ReportState.is
  private val reportFilters = new ReportFilters(reportOptions)

  def filter() = {
   reportOptions.serviceProvider = UmSchema.providers.headOption
   var y = Collection.years.toList
   val now = DateTime.now
   val nextYear = now.plusYears(1).getYear
   if (y.isEmpty) {
     y = List(now.getYear)
   }
   else while (y.last < now.getYear) y = y ::: List(y.last + 1)
   if (now.getMonthOfYear == 12 && !y.contains(nextYear)) y = y ::: List(nextYear)
   val years = y
   val hasPortalData = reportOptions.serviceProvider.map(_.hasRequiredPortalData) | false
   val disabledWithoutPortalData = if (hasPortalData) None else Some("disabled" -> "disabled")
   val licenseSetsByName = UmSchema.licenseSets.toList.sortBy(_.name)

    def submitToRunner(export: Boolean = false, browse: Boolean = false): JsCmd = {
      val adjOptions = reportOptions.copy(
        browse = browse,
        export = export,
        exportJson = reportOptions.exportJson,
        zipExport = reportOptions.zipExport,
        addAnonymizedCustomerName = reportOptions.addAnonymizedCustomerName
      )
      logInfo(s"Creating ${adjOptions.repDef.title} report for ${adjOptions.startTime} to ${adjOptions.endTime}")
      if (adjOptions.allValid) {
        ReportRunner.submit(adjOptions)
      } else {
        logWarn(s"The range entered for the report is invalid!")
        ReportCometDispatcher ! ClearReport
      }
      Noop
    }

    def reportType: Elem = {
      ajaxSelect(
        dbl(webAppReports.map(_.title)),
        Full(reportOptions.repDef.title),
        p => {
          ReportCometDispatcher ! ClearReport
          ReportDefinitions.forTitle(p).foreach { reportDef => reportOptions.repDef = reportDef}
          reportOptions.adjustEndForReportType()
          reportFilters.hideAndShowControls
        }
      )
    }

    def customerFilter: Elem = {
      ajaxSelect(
        dbl(List(CustomerSelTypes.All, CustomerSelTypes.Name, CustomerSelTypes.Country, CustomerSelTypes.PostalCode).map(_.toString)),
        Full(CustomerSelTypes.All.toString),
        p => {
          reportOptions.clearCustomers()
          Replace("activeCustomerSearchArgs", <ul id="activeCustomerSearchArgs"></ul>) &
          reportFilters.setUpCustomerFilter(CustomerSelTypes.withName(p))
        }
      )
    }

    def fileType: Elem = {
      ajaxSelect(
        dbl(ExportFiletypes.list(true)),
        Empty,
        { json: String => logInfo("Filetype set to " + json); reportOptions.exportJson = (json == ExportFiletypes.jsonChoice); Noop},
        ("title" -> "The format of the exported data")
      )
    }

    def zipExport: Elem = {
      ajaxCheckbox(
        reportOptions.zipExport,
        { z => reportOptions.zipExport = z; Noop},
        ("title" -> "Whether the exported file is to be compressed with zip")
      )
    }

    def addAnonymizedCustomerName: Elem = {
      ajaxCheckbox(
        reportOptions.addAnonymizedCustomerName,
        { add => reportOptions.addAnonymizedCustomerName = add; Noop},
        ("title" -> "Specify whether the report file to contain customer anonymized name.")
      )
    }

    def licenseSetCheckboxes: List[Elem] = {
      for (ls <- licenseSetsByName) yield {
        val id = s"licenseSet${ls.id}"
        val elem = ajaxCheckbox(
          reportOptions.licenseSetIds.contains(ls.id),
          {b => if (b) reportOptions.licenseSetIds += ls.id else reportOptions.licenseSetIds -= ls.id},
          "id" -> id
        )
        <div class="licenseSetCheckboxLine">
          {elem ++ <label for={id}>{ls.name}</label>}
        </div>
      }
    }

    "#reportType" #> reportType &
    "#customerFilterType" #> customerFilter &
    "#customerFilterContainer *" #> (if (RunState.isAdmin) <span></span> else NodeSeq.Empty ) &
    dateCssSel(years) &
    "#licenseSetsRow" #> (if (licenseSetsByName.nonEmpty) {PassThru} else {ClearNodes}) andThen
    "#licenseSets" #> licenseSetCheckboxes &
    "#filetype" #> fileType &
    "#zipExport" #> zipExport &
    "#addAnonymizedCustomerName" #> addAnonymizedCustomerName &
    "#browse" #> ajaxButton("Browse", () => submitToRunner(browse=true), "title" -> "View the report in the browser") &
    "#export" #> ajaxButton("Export", () => submitToRunner(export=true), "title" -> "Download the report")
  }

  private def dateCssSel(years: Iterable[Int]) = {

    "#fromYear" #> ajaxSelect(
      dbl(years),
      Full(reportOptions.startTime.getYear.toString),
      (yr: String) => {reportOptions.startTime = reportOptions.startTime.withYear(yr.toInt); reportOptions.adjustEndForReportType(); Noop},
      "id" -> "year"
    ) &
    "#fromMonth" #> ajaxSelect(
      getMonths,
      Full(reportOptions.startTime.getMonthOfYear.toString),
      (mo: String) => {reportOptions.startTime = reportOptions.startTime.withMonthOfYear(mo.toInt); reportOptions.adjustEndForReportType(); Noop}
    ) &
    "#fromStartOfLabel *" #> Report.FromStartOfLabels(0) &
    "#toYear" #> ajaxSelect(
      dbl(years),
      Full(reportOptions.endTime.getYear.toString),
      (yr: String) => {reportOptions.endTime = reportOptions.endTime.withYear(yr.toInt); Noop},
      "id" -> "year"
    ) &
    "#toMonth" #> ajaxSelect(
      getMonths,
      Full(reportOptions.endTime.getMonthOfYear.toString),
      (mo: String) => {reportOptions.endTime = reportOptions.endTime.withMonthOfYear(mo.toInt); Noop}
    )
  }

  def hideAndShowControlsScript: Node = Script(reportFilters.hideAndShowControls)

  def addSearchArgs = reportFilters.addSearchArgs
}

object Report {
  object ReportState extends SessionVar[ReportOptions](ReportOptions())
  val FromStartOfLabels = Seq("From Start of", "Month of")
}

/**
 * The types of export files we can generate
 */
object ExportFiletypes {
  val jsonChoice = "JavaScript Object Notation (JSON)"
  val tsvChoice = "Tab separated"

  def list(allowJson: Boolean): List[String] =
    List(
      Some(tsvChoice),
      if (allowJson) Some(jsonChoice) else None
    ).flatten
}
