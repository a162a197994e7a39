/*
 * Runs the two restart mail programs' main methods against RestartMailServer's GreenMail server
 * and checks the single message each one sends. The second test also uses the database: it inserts
 * a provider, and the body that EmailBodyGenerator writes to a file for it must be the mail's
 * content.
 */
package com.vmware.cloud.usgmtr.mail

import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test
import org.squeryl.PrimitiveTypeMode.transaction

import com.vmware.cloud.usgmtr.commons.Network
import com.vmware.cloud.usgmtr.commons.PropsKeys._
import com.vmware.cloud.usgmtr.db.DbTest
import com.vmware.cloud.usgmtr.schema.{Provider, UmSchema}

class EmailRestartMessageTest extends RestartMailServer {
  @Test def restartMessageNamesTheMeterAndTheCode(): Unit = {
    settings(AlertToEmail -> "alerts@localhost", AlertFromEmail -> "um@localhost")
    EmailRestartMessage.main(Array("ERR_DBC"))
    // This fails with a MatchError unless exactly one message arrived.
    val List(mail) = received
    // Runs of whitespace are collapsed, since a long subject header may be folded.
    assertEquals(s"Usage Meter at ${Network.allIpAddresses()} restart", mail.getSubject.replaceAll("\\s+", " "))
    assertEquals("um@localhost", mail.getFrom.mkString)
    assertEquals("alerts@localhost", mail.getAllRecipients.mkString(", "))
    assertEquals("The Usage Meter services have been restarted. Code: ERR_DBC", mail.getContent.toString.trim)
  }

  /** On the database UM_DB_URL names; the body goes to ~/tmp_email_body.txt, as from the Manage page. */
  @Test def customerShouldRestartMessageSendsTheBodyWrittenForTheProvider(): Unit = {
    DbTest.ready
    // A fresh company name ties the body to this test's provider.
    val company = "SP " + System.nanoTime
    transaction(UmSchema.providers.insert(Provider.empty.copy(company = company)))
    EmailBodyGenerator.generateAndPersistEmailBody()
    settings(ProviderEmail -> "provider@localhost")
    EmailCustomerShouldRestartMessage.main(Array())
    val List(mail) = received
    assertEquals(s"Usage meter at ${Network.allIpAddresses()} in unexpected state", mail.getSubject.replaceAll("\\s+", " "))
    assertEquals("provider@localhost", mail.getAllRecipients.mkString(", "))
    val body = FileUtils.readFileToString(EmailBodyGenerator.getEmailFileLocation(), "UTF-8")
    assertTrue(body, body.contains("#Service Provider: " + company) && body.contains("is in an unexpected state"))
    // Line ends are normalised, because mail text uses CRLF.
    assertEquals(body.trim, mail.getContent.toString.replace("\r\n", "\n").trim)
  }
}
