/*
 * Builds monthly usage report files on disk and emails them as attachments, either to the
 * provider's own address or the VSPP portal, or to VMware. Both public entry points build an
 * EmailInfo and generate the report files through ReportsGenerator, then hand them to
 * sendMailAndUploadReports. On the VMware path that method encrypts the files, adds a metadata
 * file, sends the email, uploads the files through PhReportUploadHelper and then deletes them.
 * Sending retries with growing waits and records the outcome in MainMsgCollector.
 */
package com.vmware.cloud.usgmtr.report

import java.io._

import com.vmware.cloud.usgmtr
import com.vmware.cloud.usgmtr.commons.{EmailInfo, Loggable, TimeUtil, UmMessageType}
import com.vmware.cloud.usgmtr.mail.{Attachment, Emailer}
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.cloud.usgmtr.{MainMsgCollector, schema}
import org.apache.directory.shared.ldap.model.cursor.Tuple
import org.scala_tools.time.Imports._
import org.scala_tools.time.Imports

/**
 * Sends email reports to self or submit to VMware.
 */
object EmailReport extends Loggable {

  def createAndEmailReportSubmitToVMware(serviceProvider: Provider,
                                         emailServer: EmailServer,
                                         reportIds: Seq[Int],
                                         fromEmail: String,
                                         toEmail: String,
                                         reportStart: DateTime = TimeUtil.beginningOfLastMonth): Boolean = {

    // Used only in log and user-facing messages, not as a file name.
    val fileAndWhoTo = s"to $toEmail"
    logInfo("Send email reports to VMware.")

    val emailInfo = emailServer.createEmailInfo(fromEmail, toEmail, "")

    val reportFileNames = ReportsGenerator.createReportsOnDiskWithReportIds(serviceProvider, reportIds, toEmail,
      reportStart)

    sendMailAndUploadReports(serviceProvider, reportStart, emailInfo, fileAndWhoTo, reportFileNames,
      submitToVmWare = true)
  }

  def createAndEmailReportSubmitToSelf(serviceProvider: Provider,
                                       emailServer: EmailServer,
                                       reportSet: ReportSet,
                                       reportStart: DateTime = TimeUtil.beginningOfLastMonth): Boolean = {

    // When toVsppPortal is set, reportSet.to is ignored and the mail goes to the configured portal
    // address.
    val target = if (reportSet.toVsppPortal) InitParams.vsppPortalEmail else reportSet.to

    val emailInfo = emailServer.createEmailInfo(reportSet.from, target, "")
    val portal = if (reportSet.toVsppPortal) "the VSPP Business Portal" else reportSet.to

    val fileAndWhoTo = s"${reportSet.name} to $portal"

    logInfo("Send email reports to Self.")

    val reportFileNames = ReportsGenerator.createReportsOnDiskWithReportSet(serviceProvider, reportSet, reportStart)

    sendMailAndUploadReports(serviceProvider, reportStart, emailInfo, fileAndWhoTo, reportFileNames,
      submitToVmWare = false)
  }

  private def sendMailAndUploadReports(serviceProvider: Provider, reportStart: DateTime, emailInfo: EmailInfo,
                                       fileAndWhoTo: String, reportFileNames: List[Tuple[String, String]], submitToVmWare: Boolean):
  Boolean = {
    logInfo(s"Report from $reportStart. Email from: ${emailInfo.fromAddress}, email to: ${emailInfo.toAddress}.")

    // For VMware the encrypted list replaces the plain one, but reportFileNames is kept so the
    // plain CSV files can be deleted afterwards too.
    var reports = reportFileNames
    if (submitToVmWare) {
      val startTime = System.currentTimeMillis
      reports = ReportsEncryptor.encryptReports(reportFileNames)
      logDebug(s"Encrypting reports took: ${System.currentTimeMillis - startTime} ms")
    }

    // Always include metadata file to reports list
    reports = ReportsGenerator.generateAndStoreMetadataFile() :: reports

    // The upload sits in finally, so it runs even if sendEmail throws; the exception then
    // propagates and the deletion steps below are not reached.
    var emailSuccessfullySent = false
    try {

      emailSuccessfullySent = sendEmail(serviceProvider, reportStart, fileAndWhoTo, emailInfo,
        reports, submitToVmWare)

    } finally {
      // upload to phone home before removing the files
      if (submitToVmWare) {
        // The same UM_UUID value is used as the email body in sendRetryExponentialWait.
        val instanceId = schema.KeyValueStore.getValue("UM_UUID")
        PhReportUploadHelper.uploadReportsToVmware(reports, instanceId)
      }
    }
    // Always delete all sent files.
    reports.foreach(t => new File(t.getValue).delete())
    // Delete csv if it was created for VMware
    if (submitToVmWare) reportFileNames.foreach(t => new File(t.getValue).delete())
    // Reflects only the email result; the upload outcome does not affect it.
    emailSuccessfullySent
  }

  private def sendEmail(serviceProvider: Provider, reportStart: Imports.DateTime,
                        fileAndWhoTo: String, emailInfo: EmailInfo,
                        reportFileNames: List[Tuple[String, String]], submitToVmWare: Boolean): Boolean = {
    val attachments =
      for (t <- reportFileNames) yield {
        // Each tuple holds the attachment name as key and the file path as value.
        var fileName = t.getKey
        // only add .zip for reports not for metadata file.
        if (!fileName.equals(InitParams.autoReportingMetadataFileName)) {
          // For example, a key "report1" is attached as "report1.zip".
          fileName = fileName + ".zip"
        }
        new Attachment(t.getValue, fileName)
      }

    // The month is unpadded, so month 3 gives "3/" followed by the four-digit year.
    val subject = s"Monthly Usage Reports attached for ${serviceProvider.company} " +
        s"${reportStart.month.get}/${reportStart.year.get}"

    sendRetryExponentialWait(emailInfo, fileAndWhoTo, attachments, subject, submitToVmWare)
  }

  def sendRetryExponentialWait(emailInfo: EmailInfo, fileAndWhoTo: String, attachments: List[Attachment],
                               subject: String, submitToVmWare: Boolean):
  Boolean = {
    var msg = ""
    var exception: Exception = null
    val maxRetryCount = InitParams.autoReportingSendMaxRetries
    var successfulSend = false

    // The metadata file is prepended before this call, so a single attachment means no actual
    // reports. Exception stays null, so this case still returns true and, for VMware, updates the
    // last-sent time.
    if (attachments.size == 1) {
      msg = "The automatic report was created with no reports"
    }
    else {
      val body = usgmtr.schema.KeyValueStore.getValue("UM_UUID")

      val emailer = new Emailer()
      var retry = 1
      // With a retry limit of zero or less the loop never runs, exception stays null and the
      // method returns true with an empty message.
      while (!successfulSend && retry <= maxRetryCount) {
        try {
          emailer.email(emailInfo, subject, Some(attachments), Some(body))
          successfulSend = true
          msg = s"Successfully sent $fileAndWhoTo"
        } catch {
          case e: Exception =>
            exception = e
            val exceptionMessage = emailer.getExceptionText(e)
            logWarn(s"Auto reporting send email failed. Retry $retry. Cause of error: $exceptionMessage", e)
            retry += 1
            if (retry > maxRetryCount) {
              msg = exceptionMessage
            } else {
              // After the first failure retry is 2, so the wait is 4 s, then 8 s, then 16 s. No
              // wait follows the final failed attempt.
              Thread.sleep(math.pow(2, retry).toInt * 1000) // exponential wait before next retry
            }
        }
      }
    }

    // Returns false only when at least one attempt threw and none succeeded.
    if (exception != null && !successfulSend) {
      logError(s"Auto reporting failed to send an email after $maxRetryCount retries. Cause: $msg", exception)
      MainMsgCollector.add(msg, UmMessageType.Error)
      false
    }
    else {
      if (submitToVmWare)
        // The last-sent time is stored as epoch milliseconds in string form.
        KeyValueStore.save("autoReporting.lastSentTime", new DateTime().getMillis.toString)
      logInfo(msg)
      MainMsgCollector.add(msg, UmMessageType.Info)
      true
    }
  }
}
