package com.vmware.cloud.usgmtr.collect

import java.net.{InetAddress, ServerSocket}
import javax.mail.internet.MimeMultipart

import com.icegreen.greenmail.util.{GreenMail, ServerSetupTest}
import org.junit.Assert._
import org.junit.{After, Before, Test}

import com.vmware.cloud.usgmtr.apimsg.{EmailReply, NsxServerT}
import com.vmware.cloud.usgmtr.commons.ConnectionSecurity
import com.vmware.cloud.usgmtr.db.DbTest
import com.vmware.cloud.usgmtr.schema.{EmailAlerts, EmailServer, KeyValueStore}

/**
 * The hourly collection mail and the alerts, as Collector and Alerter send them with the email
 * server and the alert settings the UI hands over (Collector.opEmailReply), to GreenMail.
 */
class CollectionMailTest {
  private val smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
  private val alerts = Seq(EmailAlerts(1, "ok@localhost", "um@localhost", true, false),
    EmailAlerts(2, "failed@localhost", "um@localhost", false, true))

  private def reply(port: Int) =
    Some(EmailReply(Some(EmailServer(1, Some("127.0.0.1"), port, ConnectionSecurity.none, None, None)), alerts))

  @Before def start(): Unit = {
    DbTest.ready // the UM UUID of the mails
    smtp.start()
    Collector.opEmailReply = reply(smtp.getSmtp.getPort)
  }

  @After def stop(): Unit = {
    smtp.stop()
    Collector.opEmailReply = None
    State.nsxServers = Map()
    State.set = false
  }

  /** Runs a collection as the hourly timer does and returns the one mail it sends. */
  private def collect() = {
    smtp.purgeEmailFromAllMailboxes()
    State.set = true
    while (Collector.testIfLockedCollection()) Thread.sleep(50) // the last run ends after its mail
    assertTrue(Collector.startSpecialCollection(VmCollectionOptions(true)))
    assertTrue(smtp.waitForIncomingEmail(30000, 1))
    val Array(mail) = smtp.getReceivedMessages
    (mail.getAllRecipients.mkString, mail.getSubject, mail.getContent.asInstanceOf[MimeMultipart].getBodyPart(0).getContent.toString)
  }

  @Test def hourlyMailGoesToTheFailedOrTheOkCollectionAlerts(): Unit = {
    State.nsxServers = Map("nsx-1" -> NsxServerT(1, "nsx-1", 443, "u", "p", "vc-unknown"))
    val (to, subject, body) = collect()
    assertEquals("failed@localhost", to)
    assertEquals("Usage Meter Hourly Collection, Errors Detected", subject)
    assertTrue(body, body.contains("No vCenter Server with IP vc-unknown found for NSX Manager nsx-1"))
    assertTrue(body, body.contains("UM UUID: " + KeyValueStore.getValue("UM_UUID")))

    State.nsxServers = Map()
    assertEquals(("ok@localhost", "Usage Meter Hourly Collection, No Errors Detected"), collect() match {
      case (t, s, _) => (t, s)
    })
  }

  @Test def anAlertTheServerRefusesReturnsWhy(): Unit = {
    val closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    closed.close()
    Collector.opEmailReply = reply(closed.getLocalPort)
    val why = Alerter.send(Alerter.RESUMING_PRODUCT_SUBJECT.format("NSX", "nsx-1"), "body", _ => true)
    assertTrue(why.toString, why.exists(_.contains("Connection refused")))
  }
}
