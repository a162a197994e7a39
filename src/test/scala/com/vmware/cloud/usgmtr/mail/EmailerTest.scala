/*
 * Sends through Emailer to a GreenMail server on a free port and checks delivery and the
 * attachment name. A second test checks the error text when nothing listens on the port. info
 * builds settings with three addresses and no connection security.
 */
package com.vmware.cloud.usgmtr.mail

import java.io.File
import java.net.{InetAddress, ServerSocket}
import java.nio.file.Files
import javax.mail.MessagingException

import com.icegreen.greenmail.util.{GreenMail, GreenMailUtil, ServerSetupTest}
import org.junit.Assert._
import org.junit.Test

import com.vmware.cloud.usgmtr.commons.{ConnectionSecurity, EmailInfo}

class EmailerTest {
  private def info(port: Int) = new EmailInfo("um@localhost", "a@localhost, b@localhost", "c@localhost",
    "127.0.0.1", port, ConnectionSecurity.none, false, "", "")

  @Test def mailGoesToEveryRecipientWithItsAttachments(): Unit = {
    val smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
    smtp.start()
    try {
      val report = File.createTempFile("report", ".tsv")
      Files.write(report.toPath, "vm\tGB\n".getBytes)
      new Emailer().email(info(smtp.getSmtp.getPort), "Monthly Usage Reports",
        Some(List(Attachment(report.getPath, "Monthly Usage.zip"))), Some("UM_UUID 1234"))
      // the mails each address was sent (its inbox), and no one else's
      def inbox(address: String) = Option(smtp.getManagers.getUserManager.getUserByEmail(address))
        .map(smtp.getManagers.getImapHostManager.getInbox(_).getMessageCount).getOrElse(0)
      val recipients = Vector("a@localhost", "b@localhost", "c@localhost")
      // Each of the three addresses, a and b from the second argument and c from the third, has
      // one message in its inbox.
      assertEquals(recipients.map(_ -> 1), recipients.map(r => r -> inbox(r)))
      // Three messages arrived overall: one copy per address and none extra.
      assertEquals(recipients.size, smtp.getReceivedMessages.length)
      val message = GreenMailUtil.getWholeMessage(smtp.getReceivedMessages.head)
      assertTrue(message.contains("Subject: Monthly Usage Reports"))
      assertTrue(message.contains("UM_UUID 1234"))
      assertTrue(message.contains("filename=\"Monthly Usage.zip\""))
    } finally smtp.stop()
  }

  @Test def failureTextNamesTheCause(): Unit = {
    // Binding port 0 takes a free loopback port; closing it leaves nothing listening there, so the
    // connection is refused.
    val closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    val port = closed.getLocalPort
    closed.close()
    val emailer = new Emailer
    try {
      emailer.email(info(port), "test", None, None)
      fail("sent without a server")
    } catch {
      case e: MessagingException => assertTrue(emailer.getExceptionText(e), emailer.getExceptionText(e).contains("Connection refused"))
    }
  }
}
