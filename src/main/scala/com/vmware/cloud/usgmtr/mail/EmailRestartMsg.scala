/*
 * Sends a single restart notice over SMTP when run as a program, because the App body acts as its
 * main. Server, security, credentials and addresses come from ExternalProps, and nothing is sent
 * unless host, port and at least one of the provider or alert address are set. The stored
 * credentials are decrypted with the InitParams key phrase and salt. A failed send is printed to
 * standard error rather than thrown.
 */
package com.vmware.cloud.usgmtr.mail

import javax.mail._
import javax.mail.internet.InternetAddress

import java.util.Date
import java.util.Properties

import com.sun.mail.smtp.SMTPMessage
import com.vmware.cloud.usgmtr.commons.ConnectionSecurity
import com.vmware.cloud.usgmtr.commons.Encryptable
import com.vmware.cloud.usgmtr.commons.ExternalProps
import com.vmware.cloud.usgmtr.commons.PropsKeys._
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.util.Encryptor

object EmailRestartMsg extends App with Encryptable {

  val providerEmail = ExternalProps.get(ProviderEmail)
  val alertToEmail = ExternalProps.get(AlertToEmail)
  val host = ExternalProps.get(SmtpServerHost)
  val port = ExternalProps.get(SmtpServerPort)
  val connectionSecurity = ExternalProps.get(SmtpConnectionSecurity)
  val userEnc = ExternalProps.get(SmtpServerUser)
  val passEnc = ExternalProps.get(SmtpServerPass)

  if (host.nonEmpty && port.nonEmpty && (providerEmail.nonEmpty || alertToEmail.nonEmpty))
  {
    val properties = new Properties()
    properties.put("mail.smtp.host", host.get)
    properties.put("mail.smtp.port", port.get)

    if (connectionSecurity.nonEmpty) {
      // The stored value is a numeric id turned into ConnectionSecurity; any value other than
      // tlsSsl or startTls adds no encryption property.
      ConnectionSecurity(connectionSecurity.get.toInt) match {
        case ConnectionSecurity.`tlsSsl` =>
          properties.put("mail.smtp.ssl.enable", "true")

        case ConnectionSecurity.`startTls` =>
          properties.put("mail.smtp.starttls.enable", "true")

        case _ => /* nothing to do */
      }
    }

    // Authentication is enabled only when both user and password are set; otherwise the null
    // authenticator gives a Session that sends without logging in.
    val authenticator = if (userEnc.nonEmpty && passEnc.nonEmpty) {
      properties.put("mail.smtp.auth", "true")

      val user = Encryptor.decrypt(userEnc.get, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt)
      val pass = Encryptor.decrypt(passEnc.get, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt)

      new Authenticator() {
        override protected def getPasswordAuthentication: PasswordAuthentication = {
            new PasswordAuthentication(user, pass)
        }
      }
    } else null

    val session = Session.getInstance(properties, authenticator)

    try {
      Transport.send( new SMTPMessage(session) {
        setSubject("Usage Meter restart")
        setSentDate(new Date)
        setText("The Usage Meter services have been restarted because of an error.")
        // The From address falls back to the alert address and then to the provider address; the
        // guard above ensures one of them exists, so get cannot fail here.
        setFrom(new InternetAddress(ExternalProps.get(AlertFromEmail).getOrElse(if (alertToEmail.nonEmpty) alertToEmail.get else providerEmail.get)))

        // This set is declared before the checks below because the anonymous class body runs from
        // top to bottom; it stops one address being added twice when both keys hold it.
        private val haveSentEmail = scala.collection.mutable.Set[String]()
        if (providerEmail.nonEmpty && ! haveSentEmail.contains(providerEmail.get)) {
          haveSentEmail += providerEmail.get
          addRecipient(Message.RecipientType.TO, new InternetAddress(providerEmail.get))
        }
        if (alertToEmail.nonEmpty && ! haveSentEmail.contains(alertToEmail.get)) {
          haveSentEmail += alertToEmail.get
          addRecipient(Message.RecipientType.TO, new InternetAddress(alertToEmail.get))
        }
      } )
    } catch {
      case e: Exception => Console.err.println(e)
                           Console.err.println(e.getStackTraceString)
    }
  }
}
