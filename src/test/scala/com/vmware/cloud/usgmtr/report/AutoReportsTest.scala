package com.vmware.cloud.usgmtr.report

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipInputStream
import javax.mail.internet.{MimeMessage, MimeMultipart}

import akka.actor.{ActorSystem, Props}
import com.icegreen.greenmail.util.{GreenMail, ServerSetupTest}
import org.apache.commons.codec.digest.DigestUtils.sha1Hex
import org.apache.commons.io.IOUtils
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Assume.assumeTrue
import org.junit.{After, Before, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.commons.{ConnectionSecurity, TimeUtil}
import com.vmware.cloud.usgmtr.db.DbTest
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.snippet.LegalForm
import com.vmware.cloud.usgmtr.util.InitParams
import standin.ph.PhServer

object AutoReportsTest {
  /** The daily check of the reports to the maker, as the runner schedules it. */
  @volatile var dailyCheck: () => Unit = () => ()
}

/**
 * The automatic reports (AutoReportsRunner) with the email server of the Manage page at GreenMail
 * and the stand-in PH upload server at the settings' address; over last month's rows, committed
 * (the runner works in transactions of its own) and deleted again.
 */
class AutoReportsTest {
  private val smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
  private val system = ActorSystem("auto-reports-test")
  // the runner as UmActors starts it, but with the daily check to the maker kept for the test to run
  private val runner = system.actorOf(Props(new AutoReportsRunner {
    override def scheduleAutomaticReporting(callback: () => Unit, hms: InitParams.Hms, toVmware: Boolean): Unit =
      if (toVmware) AutoReportsTest.dailyCheck = callback
  }))
  private val lastMonth = TimeUtil.beginningOfLastMonth
  private val tenant = "Tenant " + System.nanoTime
  private val keys = Seq("autoReporting.isEnabled", "autoReporting.lastSentTime")

  private var providers = List[Provider]() // the Manage page's, given an email address for the test
  private var daas: DesktoneServer = _

  @Before def start(): Unit = {
    DbTest.ready
    smtp.start()
    keys.foreach(KeyValueStore.deleteValue)
    transaction {
      providers = UmSchema.providers.toList
      if (providers.isEmpty) UmSchema.providers.insert(Provider.empty.copy(company = "Cloud Co"))
      UmSchema.providers.toList.foreach(p => UmSchema.providers.update(p.copy(email = "sp@localhost")))
      UmSchema.emailServer.deleteWhere(e => e.id === e.id)
      UmSchema.emailServer.insert(EmailServer(1, Some("127.0.0.1"), smtp.getSmtp.getPort, ConnectionSecurity.none, None, None))
      daas = UmSchema.desktoneServers.insert(DesktoneServer(0, true, "daas-" + System.nanoTime, "u", "p", 0, TimeUtil.tsNow))
      UmSchema.desktoneMonths.insert(DesktoneMonth(0, daas.id, lastMonth.getYear, lastMonth.getMonthOfYear, Some(tenant), 5, 0))
    }
  }

  @After def stop(): Unit = {
    runner ! AutoReportsRunner.Stop
    system.shutdown()
    smtp.stop()
    keys.foreach(KeyValueStore.deleteValue)
    transaction {
      UmSchema.desktoneMonths.deleteWhere(_.desktoneServerId === daas.id)
      UmSchema.desktoneServers.deleteWhere(_.id === daas.id)
      UmSchema.emailServer.deleteWhere(e => e.id === e.id)
      if (providers.isEmpty) UmSchema.providers.deleteWhere(p => p.id === p.id) else providers.foreach(UmSchema.providers.update)
    }
  }

  /** The attachments of a mail: name and content (a zip: its one entry's text). */
  private def attachments(mail: MimeMessage): Map[String, String] = {
    val parts = mail.getContent.asInstanceOf[MimeMultipart]
    (1 until parts.getCount).map(parts.getBodyPart).map { p =>
      val bytes = IOUtils.toByteArray(p.getInputStream)
      p.getFileName -> (if (!p.getFileName.endsWith(".zip") || encrypted) new String(bytes, "UTF-8") else {
        val zip = new ZipInputStream(new java.io.ByteArrayInputStream(bytes))
        zip.getNextEntry
        new String(IOUtils.toByteArray(zip), "UTF-8")
      })
    }.toMap
  }

  /** With the maker's public key at its place (README), the reports to the maker are encrypted. */
  private val encrypted = new File(InitParams.autoReportingEncryptionKeyLocation).isFile

  private def company = transaction(UmSchema.providers.head.company) // the one the runner takes
  private def subject = s"Monthly Usage Reports attached for $company ${lastMonth.getMonthOfYear}/${lastMonth.getYear}"
  private def fileName(title: String) =
    s"${company.replaceAll(" ", "")}_UsageData_${lastMonth.getMonthOfYear}_${lastMonth.getYear}-${title.replaceAll(" ", "_")}.zip"

  @Test def reportSetsAreMailedToSelfOncePerMonth(): Unit = {
    val set = transaction {
      val s = UmSchema.reportSets.insert(ReportSet(0, "Monthly " + System.nanoTime, 1, false, "me@localhost", "um@localhost", None))
      UmSchema.reportSetReports.insert(ReportSetReport(s.id, 26))
      s
    }
    try {
      runner ! AutoReportsRunner.RunNow
      assertTrue(smtp.waitForIncomingEmail(60000, 1))
      val Array(mail) = smtp.getReceivedMessages
      assertEquals(("me@localhost", subject), (mail.getAllRecipients.mkString, mail.getSubject))
      val files = attachments(mail)
      assertEquals(Set(InitParams.autoReportingMetadataFileName, fileName("Horizon DaaS Tenants")), files.keySet)
      assertTrue(files(fileName("Horizon DaaS Tenants")), files(fileName("Horizon DaaS Tenants")).contains(tenant + "\t"))
      val sent = (1 to 100).iterator.map { _ => Thread.sleep(100); transaction(UmSchema.reportSets.lookup(set.id).get.lastSent) }
      assertTrue(sent.exists(_.isDefined))

      runner ! AutoReportsRunner.RunNow // sent this month already
      assertFalse(smtp.waitForIncomingEmail(3000, 2))
    } finally transaction {
      UmSchema.reportSetReports.deleteWhere(_.reportSetId === set.id)
      UmSchema.reportSets.deleteWhere(_.id === set.id)
    }
  }

  @Test def reportsGoToTheMakerOnlyAfterTheUsersAcceptance(): Unit = {
    val uploads = Files.createTempDirectory("ph-uploads").toFile
    val ph = PhServer.start(uploads)
    try {
      AutoReportsTest.dailyCheck() // not accepted: nothing is sent, and the check stays scheduled (no throw)
      assertFalse(smtp.waitForIncomingEmail(2000, 1))
      assertNull(new File(uploads, InitParams.autoReportingPhCollectorId).listFiles)

      new LegalForm { process() } // the user accepts on the legal form
      assertEquals("true", KeyValueStore.getValue("autoReporting.isEnabled"))
      assumeTrue("reports go to the maker from the day autoReportingReportDay on",
        DateTime.now.getDayOfMonth >= InitParams.autoReportingReportDay)
      AutoReportsTest.dailyCheck()
      assertTrue(smtp.waitForIncomingEmail(10000, 1))
      val Array(mail) = smtp.getReceivedMessages
      assertEquals((InitParams.autoReportingToEmail, subject), (mail.getAllRecipients.mkString, mail.getSubject))
      val files = attachments(mail)
      val titles = Seq("Monthly Usage Units", "Virtual SAN by vCenter Server", "Virtual Machines by Product Server",
        "vCloud Director Summary", "Product Configuration Issues", "Customer Monthly Usage", "Horizon DaaS Tenants")
      assertEquals(titles.map(fileName).toSet + InitParams.autoReportingMetadataFileName, files.keySet)
      // customers' and tenants' names are anonymised (and the whole report encrypted, when the key is there)
      val daasReport = files(fileName("Horizon DaaS Tenants"))
      if (encrypted) assertTrue(daasReport.startsWith("-----BEGIN PGP MESSAGE-----"))
      else assertTrue(daasReport, daasReport.contains(sha1Hex(tenant) + "\t") && !daasReport.contains(tenant))
      assertEquals(1, new File(uploads, InitParams.autoReportingPhCollectorId).listFiles.length)
      assertNotNull(KeyValueStore.getValue("autoReporting.lastSentTime"))
    } finally ph.stop()
  }
}
