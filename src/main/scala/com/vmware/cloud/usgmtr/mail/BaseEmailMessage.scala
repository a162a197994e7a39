/*
 * Sends a plain-text alert email over SMTP, using settings read from ExternalProps. Subclasses
 * supply the subject and body through getSubjectText and getText. sendEmail builds the session
 * properties, adds decrypted credentials when both are configured, picks the sender and adds the
 * recipients, then hands the message to Transport.send. Send failures are logged instead of
 * thrown.
 */
package com.vmware.cloud.usgmtr.mail

import java.util.{ Date, Properties }

import scala.collection.mutable

import com.sun.mail.smtp.SMTPMessage
import com.vmware.cloud.usgmtr.commons.{
  ConnectionSecurity,
  ExternalProps,
  Loggable,
  PropsKeys
}
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.util.Encryptor
import javax.mail.{ Authenticator, Message, PasswordAuthentication, Session, Transport }
import javax.mail.internet.InternetAddress

abstract class BaseEmailMessage() extends App with Loggable {

  def sendEmail: Unit = {
    val providerEmail: Option[String] = ExternalProps.get(PropsKeys.ProviderEmail)
    val alertToEmail: Option[String] = ExternalProps.get(PropsKeys.AlertToEmail)
    val host: Option[String] = ExternalProps.get(PropsKeys.SmtpServerHost)
    val port: Option[String] = ExternalProps.get(PropsKeys.SmtpServerPort)
    val connectionSecurity: Option[String] = ExternalProps.get(PropsKeys.SmtpConnectionSecurity)
    val userEnc: Option[String] = ExternalProps.get(PropsKeys.SmtpServerUser)
    val passEnc: Option[String] = ExternalProps.get(PropsKeys.SmtpServerPass)

    // Option(x).forall(_.isEmpty) is true only when x is None, so this needs host and port present
    // plus at least one of the provider or alert address. For example, host, port and only
    // alertToEmail set still sends.
    if (
        !Option(host).forall(_.isEmpty) && !Option(port).forall(_.isEmpty) && (!Option(
          providerEmail
        ).forall(_.isEmpty) || !Option(alertToEmail).forall(_.isEmpty))
    ) {
      val properties: Properties = new Properties()
      properties.put("mail.smtp.host", host.get)
      properties.put("mail.smtp.port", port.get)

      if (!Option(connectionSecurity).forall(_.isEmpty)) {
        // The stored setting is parsed as an integer code. Any value other than tlsSsl or startTls
        // adds no encryption property.
        val propCs = ConnectionSecurity(connectionSecurity.get.toInt)

        if (propCs == ConnectionSecurity.tlsSsl) {
          properties.put("mail.smtp.ssl.enable", "true")
        } else if (propCs == ConnectionSecurity.startTls) {
          properties.put("mail.smtp.starttls.enable", "true")
        }
      }

      val authenticator: Authenticator = {
        // Authentication is turned on only when both the user and the password are configured.
        // They are stored encrypted and decrypted with the InitParams key phrase and salt.
        // Otherwise a null authenticator gives a session without login.
        if (!Option(userEnc).forall(_.isEmpty) && !Option(passEnc).forall(_.isEmpty)) {
          properties.put("mail.smtp.auth", "true")
          val user: String = Encryptor.decrypt(
            userEnc.get,
            InitParams.encryptionKeyPhrase,
            InitParams.encryptionKeySalt
          )
          val pass: String = Encryptor.decrypt(
            passEnc.get,
            InitParams.encryptionKeyPhrase,
            InitParams.encryptionKeySalt
          )

          new Authenticator {
            override def getPasswordAuthentication = new PasswordAuthentication(user, pass)
          }
        } else {
          null
        }
      }

      val session: Session = Session.getInstance(properties, authenticator)

      try {
        // The anonymous subclass's body runs as its constructor, so the setters below fill the
        // message before it is sent.
        Transport.send(new SMTPMessage(session) {
          setSubject(getSubjectText())
          setSentDate(new Date())
          setText(getText())
          // The sender is AlertFromEmail if set, else the alert address, else the provider
          // address. The guard above ensures one of the last two exists.
          setFrom(
            new InternetAddress(
              ExternalProps
                .get(PropsKeys.AlertFromEmail)
                .getOrElse(
                  {
                    if (!Option(alertToEmail).forall(_.isEmpty)) {
                      alertToEmail.get
                    } else {
                      providerEmail.get
                    }
                  }
                )
            )
          )

          // keeps the same address from being added as a recipient twice
          private val haveSentEmail: mutable.Set[String] = mutable.Set[String]()
          // If the provider and alert addresses are the same string, for example both "ops@x",
          // only one TO recipient is added.
          if (!Option(providerEmail).forall(_.isEmpty) && !haveSentEmail.contains(
            providerEmail.get
          )) {
            haveSentEmail += providerEmail.get
            addRecipient(
              Message.RecipientType.TO,
              new InternetAddress(providerEmail.get)
            )
          }

          if (!Option(alertToEmail).forall(_.isEmpty) && !haveSentEmail.contains(
            alertToEmail.get
          )) {
            haveSentEmail += alertToEmail.get
            addRecipient(
              Message.RecipientType.TO,
              new InternetAddress(alertToEmail.get)
            )
          }
        })
      } catch {
        // The error is logged with its message, and sendEmail returns normally.
        case e: Exception => logError(e.getMessage, e)
      }
    }
  }

  /**
   * Subclasses supply the subject and body used for every send.
   */
  def getSubjectText(): String

  def getText(): String
}
