package com.vmware.cloud.usgmtr.report

import com.vmware.cloud.usgmtr.MainMsgCollector
import com.vmware.cloud.usgmtr.comet.{ReportFileEntry, ClearReport, RenderReport, RenderReportFilename, ReportCometDispatcher}
import com.vmware.cloud.usgmtr.commons.{Loggable, UmMessageType}
import com.vmware.cloud.usgmtr.report.Exporter.createExportReport
import com.vmware.cloud.usgmtr.report.defs.ReportDefinition
import com.vmware.cloud.usgmtr.util.InitParams
import java.util.concurrent.Executors
import org.scala_tools.time.Imports._
import org.squeryl.PrimitiveTypeMode.transaction
import scala.concurrent.{ExecutionContext, future}

/**
 * A runnable report is submitted in a separate thread. When the thread
 * completes, it submits messages to the comet dispatcher to update reports on the
 * main page. This allows multiple reports to be run simultaneously without locking
 * up the user browser.
 */
object ReportRunner extends Loggable {
  /**
   * At most two reports run at once; further submissions wait on this fixed pool of two threads.
   */
  implicit val ec = ExecutionContext.fromExecutorService(Executors.newFixedThreadPool(2))

  def submit(reportOptions: ReportOptions) {

    // Sent before the Future starts, so the page clears as soon as a report is submitted.
    ReportCometDispatcher ! ClearReport
    val reportDefinition: ReportDefinition = reportOptions.repDef
    val msgPart = "The report, “" + reportDefinition.title + "” "

    MainMsgCollector.add(
      "Starting report “" + reportDefinition.title + ".”",
      UmMessageType.Info,
      MainMsgCollector.TypicalExpiresSecs)

    // The Squeryl transaction wrapper is opened inside the Future, not outside.
    future {
      // Exceptions are caught inside the Future because nothing else observes its result, so a
      // failure would otherwise go unreported.
      try {
        if (reportOptions.export) {
          // Creates the export file
          transaction {
            val filename = createExportReport(reportOptions, reportOptions.reportFileName)
            ReportCometDispatcher ! RenderReportFilename(
              ReportFileEntry(filename, reportOptions, DateTime.now))

            val msg = msgPart + "has completed, and a link to the file has been added to the Reports Page."
            MainMsgCollector.add(msg, UmMessageType.Info, MainMsgCollector.TypicalExpiresSecs)
          }
        }
        else {
          // Only the report creation gets wrapped in the transaction.
          val report = transaction {
            // Browser reports are capped at browserReportLimit rows, while the export path keeps
            // its options unchanged.
            Reporting.createSimpleReport(reportOptions.copy(maxRows = InitParams.browserReportLimit))
          }

          MainMsgCollector.add(
            msgPart + " has completed, and is being sent to the Reports Page.",
            UmMessageType.Info,
            MainMsgCollector.TypicalExpiresSecs)

          ReportCometDispatcher ! RenderReport(report)
        }
      }
      catch {
        case e: Exception => {
          // A cancelled query is recognised only by this text in the exception. It is reported as
          // Info and not logged.
          if (e.toString.contains("canceling statement due to user request")) {
            MainMsgCollector.add(
              "Production of the " + reportDefinition.title + " was canceled.",
              UmMessageType.Info,
              MainMsgCollector.TypicalExpiresSecs)

          }
          else {
            logError(e.getMessage, e)
            // Unlike the other messages, this one is given no expiry.
            MainMsgCollector.add(
              "Production of the " + reportDefinition.title + " report has failed: " + e,
              UmMessageType.Error)
          }
        }
      }
    }
  }
}
