package com.vmware.cloud.usgmtr.comet

import scala.xml._
import scalaz._
import Scalaz._
import org.scala_tools.time.Imports._
import net.liftweb._
import common._
import http._
import js._
import JsCmds._
import com.vmware.cloud.usgmtr.report.{InMemoryReport, InMemoryReportElement, ReportRow}
import com.vmware.cloud.usgmtr.report.defs.VmHistoryReport
import com.vmware.cloud.usgmtr.util.InitParams
import java.text.NumberFormat

class ReportCometActor extends CometActor with CometListener with Loggable {
   def registerWith = ReportCometDispatcher

  private var opReport: Option[InMemoryReport] = none
  private var fileEntries: List[ReportFileEntry] = Nil

  override def localSetup() {
    opReport = None
    fileEntries = Nil
    super.localSetup()
  }

  // process the messages
  override def lowPriority: PartialFunction[Any, Unit] = {
    // Render the in-memory report on the screen
    case rr: RenderReport => {
      opReport = Some(rr.im)
      updateReportTable()
    }

    case rf: RenderReportFilename => {
      fileEntries = rf.entry :: fileEntries
         // update the session variable
      svDownloadableReports(fileEntries)
      updateReportFileLink()
    }

    case DeleteReportFiles() => {
      deleteAllFiles()
      // update the session variable
      svDownloadableReports(fileEntries)
    }

    case ClearReport => { updateReportTable(true) }
   }

  private def updateReportFileLink() = partialUpdate(SetHtml("reportFileLink", elementForLink))

  private def elementForLink: Elem = {
    if (fileEntries.isEmpty) {
      <span/>
    } else {
      val dt = DateTimeFormat.forStyle("MM")
    <div>
      <h2>Download Completed Reports</h2>
      <table class="autoWidth">
        <tr> <th>Title</th> <th>Completed</th></tr>
        {fileEntries.map {fe =>
        <tr>
          <td>
            <a href={"report/export/"+fe.date.millis}>
              {fe.reportOptions.repDef.title}</a>
          </td>
          <td>
            {dt.print(fe.date)}
          </td>
        </tr>
        }}
      </table>
      {deleteReportsButton}
    </div>
    }
  }

  private def deleteReportsButton: Elem = {
    SHtml.ajaxButton("Delete All Completed Reports",
           {() => this ! DeleteReportFiles(); Noop})
  }

  private def deleteAllFiles() {
    fileEntries.foreach {fe =>
    new java.io.File(fe.filename).delete()
    }
    fileEntries = Nil
    updateReportFileLink()
  }

  private def updateReportTable(clear: Boolean = false) {
    if (clear) {
      opReport = None
    }
    partialUpdate(SetHtml("reportTable", inMemToTable))
  }

  def render: RenderOut =
     (
     "#reportTable *" #> inMemToTable &
     "#reportFileLink *" #> elementForLink
     )

  private def inMemToTable: NodeSeq = {
    opReport match {
      case Some(imReport) => {
        if (imReport.reportElements.isEmpty) {
          <div><p/><p>The report is empty.</p></div>
        }
        else {
          imReport.reportElements.map {report =>
          val rows = report.rows.filter(_ != null).toSeq

          getOverflowNote(rows.length, report.heading) ++
            <div class="pageSubtitle">{report.heading}</div> ++
            createTable(report, rows)
          }.reduce(_++_)
        }
      }

      case None =>
        NodeSeq.Empty
    }
  }

  private def createTable(report: InMemoryReportElement, rows: Iterable[ReportRow]): Elem = {
    <table class="tablesorter" id="reportTable">
      <thead>
        <tr>
          {report.colHeadings.map {heading =>
          <th>{heading}</th>
          }}
        </tr>
      </thead>
      <tbody>
        {rows.map {row =>
          <tr>
            {row.columns.zipWithIndex.map {
              case(col, idx) => {
                val cellVal = Option(col).getOrElse("").toString
                if (report.rightAlignedCols.contains(idx)) {
                  <td class="tdRightAlign"> {cellVal} </td>
                }
                else {
                  <td> {cellVal} </td>
                }
              }
            }}
          </tr>
        }}
      </tbody>
    </table>
  }

  def getOverflowNote(numRows: Int, reportHeading: String): NodeSeq = {
    if (numRows >= InitParams.browserReportLimit && reportHeading.equals(VmHistoryReport.title)) {
      <p>Only records for the first
        {formattedReportLimit}
        virtual machines are shown. For the full report, please push the Export button.</p>
    }
    else {
      NodeSeq.Empty
    }
  }

  private val formattedReportLimit = NumberFormat.getInstance.format(InitParams.browserReportLimit)
}
