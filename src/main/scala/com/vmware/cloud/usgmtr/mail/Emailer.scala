/*
 * Builds a MimeMessage from an EmailInfo's server settings and addresses, with a text part
 * followed by one part per attached file, and sends it through Transport. getExceptionText
 * flattens the failure chain into one line.
 */
package com.vmware.cloud.usgmtr.mail

import java.util.{Date, Properties}
import javax.mail._
import javax.mail.internet.{InternetAddress, MimeBodyPart, MimeMessage, MimeMultipart}

import com.vmware.cloud.usgmtr.commons.{ConnectionSecurity, EmailInfo}

/**
 * dataSourceFilename is the local path read into the message; contentDispositionFilename is the
 * name the recipient sees.
 */
case class Attachment(dataSourceFilename: String, contentDispositionFilename: String)

/** Sends mail through the SMTP server an EmailInfo names. */
class Emailer {
  /** Sends the body and the attached files; failures are thrown as MessagingException. */
  def email(info: EmailInfo, subject: String, attachments: Option[Iterable[Attachment]], body: Option[String]): Unit = {
    val props = new Properties()
    props.put("mail.smtp.host", info.smtpHost)
    props.put("mail.smtp.port", info.smtpPort.toString)
    // Security values other than tlsSsl and startTls add no encryption property.
    info.connectionSecurity match {
      case ConnectionSecurity.`tlsSsl` => props.put("mail.smtp.ssl.enable", "true")
      case ConnectionSecurity.`startTls` => props.put("mail.smtp.starttls.enable", "true")
      case _ =>
    }
    val authenticator = if (info.useAuthentication) {
      props.put("mail.smtp.auth", "true")
      new Authenticator {
        override protected def getPasswordAuthentication = new PasswordAuthentication(info.user, info.password)
      }
    } else null

    val message = new MimeMessage(Session.getInstance(props, authenticator))
    message.setFrom(new InternetAddress(info.fromAddress))
    // parse takes a comma-separated list, so "a@x, b@y" yields two TO recipients.
    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(info.toAddress).toArray[Address])
    if (info.ccAddress.trim.nonEmpty)
      message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(info.ccAddress).toArray[Address])
    message.setSubject(subject)
    message.setSentDate(new Date)

    val content = new MimeMultipart()
    val text = new MimeBodyPart()
    // The text part is always added, and is empty when body is None, so the message is multipart
    // even without attachments.
    text.setText(body.getOrElse(""))
    content.addBodyPart(text)
    for (a <- attachments.getOrElse(Nil)) {
      val part = new MimeBodyPart()
      part.attachFile(a.dataSourceFilename)
      part.setFileName(a.contentDispositionFilename)
      content.addBodyPart(part)
    }
    message.setContent(content)
    Transport.send(message)
  }

  /** The messages of the exception and of the exceptions behind it, e.g. why the server refused. */
  def getExceptionText(e: Exception): String =
    // Each step follows getNextException on a MessagingException, and otherwise getCause, stopping
    // at null or after 10 links. distinct drops a message that a wrapper repeats, so "Send failed"
    // over "Relay denied" gives "Send failed: Relay denied".
    Iterator.iterate[Throwable](e) {
      case m: MessagingException if m.getNextException != null => m.getNextException
      case t => t.getCause
    }.takeWhile(_ != null).take(10).map(t => Option(t.getMessage).getOrElse(t.getClass.getSimpleName))
      .toSeq.distinct.mkString(": ")
}
