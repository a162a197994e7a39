/*
 * RestartMailServer gives each test a GreenMail SMTP server on a free port, started before the
 * test and stopped after it. Its settings method writes every mail key of ExternalProps and clears
 * the keys not given. RestartMailTest uses it to check that the restart program sends one mail
 * using the stored, encrypted credentials.
 */
package com.vmware.cloud.usgmtr.mail

import com.icegreen.greenmail.util.{GreenMail, ServerSetupTest}
import org.junit.Assert._
import org.junit.{After, Before, Test}

import com.vmware.cloud.usgmtr.commons.{ConnectionSecurity, ExternalProps}
import com.vmware.cloud.usgmtr.commons.PropsKeys._
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.util.Encryptor

/**
 * A GreenMail SMTP server on loopback and the ExternalProps values (in memory, every key set) that
 * point the restart mail programs at it; the values are cleared afterwards.
 */
class RestartMailServer {
  protected val smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
  private val keys = Seq(ProviderEmail, AlertToEmail, AlertFromEmail, SmtpServerHost, SmtpServerPort,
    SmtpConnectionSecurity, SmtpServerUser, SmtpServerPass)

  protected def settings(values: (String, String)*): Unit = {
    // Host and port default to this server; given values win because the right side of ++
    // overrides, and keys absent from both are set to None.
    val all = Map(SmtpServerHost -> "127.0.0.1", SmtpServerPort -> smtp.getSmtp.getPort.toString) ++ values
    for (k <- keys) ExternalProps.set(k, all.get(k))
  }

  /**
   * Encrypts with the application's key phrase and salt, the form in which the settings hold the
   * user and password.
   */
  protected def encrypted(s: String) = Encryptor.encrypt(s, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt)

  /**
   * Waits up to 5 seconds for one message, then returns all the messages received.
   */
  protected def received = { smtp.waitForIncomingEmail(5000, 1); smtp.getReceivedMessages.toList }

  @Before def startServer(): Unit = smtp.start()

  @After def stopServer(): Unit = { smtp.stop(); for (k <- keys) ExternalProps.set(k, None) }
}

class RestartMailTest extends RestartMailServer {
  @Test def restartMailLogsInAndGoesOnceToEachAddress(): Unit = {
    smtp.setUser("um@localhost", "mailer", "mail pw")
    settings(ProviderEmail -> "provider@localhost", AlertToEmail -> "provider@localhost",
      SmtpConnectionSecurity -> ConnectionSecurity.none.id.toString,
      SmtpServerUser -> encrypted("mailer"), SmtpServerPass -> encrypted("mail pw"))
    EmailRestartMsg.main(Array())
    val List(mail) = received
    assertEquals("Usage Meter restart", mail.getSubject)
    assertEquals("provider@localhost", mail.getFrom.mkString)
    // The provider and alert addresses are the same, and the mail goes to that address once.
    assertEquals("provider@localhost", mail.getAllRecipients.mkString(", "))
    assertEquals("The Usage Meter services have been restarted because of an error.", mail.getContent.toString.trim)
  }
}
