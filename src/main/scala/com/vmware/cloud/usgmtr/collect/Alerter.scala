package com.vmware.cloud.usgmtr.collect

import com.vmware.cloud.usgmtr.apimsg.EmailReply
import com.vmware.cloud.usgmtr.commons.{Network, Loggable}
import com.vmware.cloud.usgmtr.mail.Emailer
import com.vmware.cloud.usgmtr.schema.{EmailAlerts, KeyValueStore, EmailServer}

//
// The Alerter object encapsulates logging and sending
// email alerts when interesting events happen.
//
object Alerter extends Loggable {
  // the format string for the subject of the product failure email alert
  val FAILING_PRODUCT_SUBJECT = "Collection error from %s server %s"

  // the format string for the body of the product failure email alert
  val FAILING_PRODUCT_BODY = "Usage Meter is unable to collect data from %s %s. " +
    "Product metering will stop after %d collections if unresolved. Reason for the failure: " +
    "%s. This will affect report output of monthly usage report, customer usage report and others. Please " +
    "take action before metering is stopped."

  // the format string for the subject of the product stopped email alert
  val STOPPED_PRODUCT_SUBJECT = "Metering has stopped for %s server %s"

  // the format string for the body of the product stopped email alert
  val STOPPED_PRODUCT_BODY = "Product metering for %s %s has stopped and affects report output " +
    "including but not limited to MUR, CMR, etc."

  // the format string for the subject of the product resuming email alert
  val RESUMING_PRODUCT_SUBJECT = "Resuming collection for %s server %s"

  // the format string for the body of the product resuming email alert
  val RESUMING_PRODUCT_BODY = "%s server %s is again responsive and Usage Meter data collection is resumed."

  // the format string for the subject of the unable to reconnect email alert
  val UNABLE_TO_RECONNECT_SUBJECT = "Unable to reconnect to %s server %s"

  // the format string for the body of the unable to reconnect email alert
  val UNABLE_TO_RECONNECT_BODY = "Usage Meter was unable to reconnect to the disabled due to " +
    "failures %s server %s. It will retry after %d hours."

  //
  // Given the subject and the body, plus interested email alerts,
  // send an alert to interested email alerts.
  // Accepts:
  //     subject     - the email message subject
  //     msg         - the email message body
  //     alertFilter - the function to filter the email alerts to
  //                   notify of this event
  // Returns:
  //     None if the email was successfully sent to all recipients
  //     Some(exceptionText) otherwise
  //
  def send(subject: String,
           msg: String,
           alertFilter: (EmailAlerts) => Boolean): Option[String] = {
    // Although this function uses loops, conceptually it's a flat out if then chain
    // where nothing needs to be done if one of the ifs is false and we need to return
    // None. Because the structures are Options, rather than if then, we test for them
    // using foreach, since foreach does nothing if the option is None. If we used
    // map or match, we would have to handle both Some and None.
    // When an email has to be sent, catch Exceptions thrown by
    // Emailer.email and return Some(exceptionText)

    val messageBody = msg +
                      "\nUM addresses: " + Network.allIpAddresses() +
                      "\nUM UUID: " + KeyValueStore.getValue("UM_UUID") +
                      "\n"

    // only send an email alert when there is a reply
    Collector.opEmailReply foreach { (reply: EmailReply) =>

      // only send an email alert when there is an email server configured
      reply.emailServer foreach { (emailServer: EmailServer) =>

        // only send an email alert when there is an email alert configured for this event
        reply.emailAlerts withFilter alertFilter foreach { (emailAlerts: EmailAlerts) =>

          // Declared outside the try because the catch needs the same instance to turn the
          // exception into text.
          val emailer = new Emailer
          try {
            emailer.email(
              emailServer.createEmailInfo(emailAlerts.from, emailAlerts.to, ""),
              subject, None, Some(messageBody))
          } catch {
            // Only Exception is caught; other Throwables propagate out of send without being
            // logged here.
            case e: Exception =>
              val exceptionText = emailer.getExceptionText(e)
              // Logged before returning so the stack trace is kept even though the caller only
              // receives the text.
              logError(exceptionText, e)
              // This return exits send itself from inside the nested closures, so the first failed
              // alert stops the loop and any later matching alerts are not emailed.
              return Some(exceptionText)
          }
        }
      }
    }

    // Reached both when every matching alert was sent and when nothing was sent at all, because
    // there was no reply, no email server or no alert passing the filter.
    None
  }
}
