/*
 * Emails report files as attachments to the configured portal address through the first stored
 * email server, and passes single files to WebSender for posting when a post host is configured.
 */
package com.vmware.cloud.usgmtr.report.busportal

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.mail.{Attachment, Emailer}
import com.vmware.cloud.usgmtr.schema.{Provider, UmSchema}
import com.vmware.cloud.usgmtr.util.InitParams
import org.squeryl.PrimitiveTypeMode._

object Sender extends Loggable {

  /**
   * email report to vsppPortalEmail
   * @return Error message.  None if success
   */
  def email(filenames: Iterable[String]): Option[String] = (for {
    // If no email server or provider exists, or the portal address is empty, nothing is sent and
    // the result is None, the same as success.
    emailServer <- UmSchema.emailServer.headOption.map(_.decrypted)
    providerInfo <- Provider.get
    vsppPortalEmail = InitParams.vsppPortalEmail
    if vsppPortalEmail.nonEmpty
  } yield {
    val emailer = new Emailer()
    try {

      val attachments = filenames.zipWithIndex.map {
        // Attachment names follow list position, so the second file goes out as report2.json.
        case (filename, idx) => Attachment(filename, s"report${idx + 1}.json")
      }

      emailer.email(emailServer.createEmailInfo(providerInfo.email, vsppPortalEmail, ""),
        "Usage Meter Report", Some(attachments), None)
      None
    } catch {
      case ex: Exception =>
        val msg = emailer.getExceptionText(ex)
        logError(msg, ex)
        Some(msg)
    }
  }).flatten

  def submit(filename: String, onComplete: (Option[String]) => Unit) {
    val host = InitParams.vsppPortalPostReports
    // With no host configured, onComplete is never called.
    if (host.nonEmpty) {
      WebSender.send(filename, host, onComplete)
    }

  }
}
