/*
 * Exercises each tab of the Manage page as the admin and checks what each save leaves in the
 * database. A GreenMail SMTP server on a free port receives the test emails, alerts and reports
 * that the page sends. Tests set up or remove the rows they depend on, such as the key-value
 * entry, the email server and the report set, because the whole class shares one database.
 */
package com.vmware.cloud.usgmtr.snippet

import com.icegreen.greenmail.util.{GreenMail, ServerSetupTest}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.MainMsgCollector
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.util.InitParams

object ManageTest {
  /**
   * dynamicPort gives a free port, and the tests read it back with smtp.getSmtp.getPort.
   */
  val smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())

  @BeforeClass def start(): Unit = { WebApp.freshDatabase(); smtp.start() }
  @AfterClass def stop(): Unit = smtp.stop()
}

/** J5-J13: the tabs of the Manage page. */
class ManageTest {
  import ManageTest._

  /**
   * These are the texts of the application's background messages; the proxy test finds its port
   * error here.
   */
  private def messages = MainMsgCollector.bgMsgList.messages.map(_.message)

  @Test def acceptingTheLegalTextEnablesAutomaticReportingAndOpensTheProxyTab(): Unit = {
    transaction(KeyValueStore.deleteValue("autoReporting.isEnabled"))
    val b = WebApp.admin()
    b.get("/manage").ajax("accept")
    assertEquals("true", transaction(KeyValueStore.getValue("autoReporting.isEnabled")))
    // the time server (phServerTimeUrl) does not answer here
    val manage = b.get("/manage")
    // Index 2 is the tab this test's name calls the proxy tab, and the next line checks that the
    // legal text is no longer shown.
    assertTrue(manage.text.contains("var selectedTabIndex = 2"))
    assertFalse(manage.text.contains("Automatic usage reporting"))
  }

  @Test def theServiceProviderIsSavedOnceItsFieldsAreValid(): Unit = {
    val b = WebApp.admin()
    val fields = Seq("company" -> "CloudCo", "contact" -> "Ann", "phone" -> "555", "email" -> "sp@example.com",
      "partnerId" -> "P1", "contractNum" -> "C1", "siteId" -> "S1", "portalUserName" -> "portal", "portalPassword" -> "portal pw")
    val manage = b.get("/manage")
    // updated(3, …) swaps the email, the fourth pair, for one without a domain; updated(0, …)
    // blanks the company.
    assertTrue(manage.ajax("spSave", fields.updated(3, "email" -> "sp@"): _*).text.contains("A valid email address is required."))
    assertTrue(manage.ajax("spSave", fields.updated(0, "company" -> ""): _*).text.contains("A company must be present."))
    manage.ajax("spSave", fields: _*)
    val p = transaction(Provider.get).get
    assertEquals(("CloudCo", "sp@example.com", "S1"), (p.company, p.email, p.siteId))
    assertEquals("portal pw", p.portalPassword)
    // The row's column differs from what Provider.get returns, so the portal password is stored in
    // another form and turned back into plain text on reading.
    assertNotEquals("portal pw", transaction(UmSchema.providers.single.portalPassword))
    assertEquals("CloudCo", b.get("/manage").element("company") \@ "value")
  }

  /** Its first save also sends the report sets due (a new set is due from its reporting day 1). */
  @Test def theOutgoingEmailServerIsSavedAfterATestEmail(): Unit = {
    transaction {
      // The predicate holds for every row, so all email server rows are removed and the save below
      // is the first one.
      UmSchema.emailServer.deleteWhere(e => e.id === e.id)
      val set = UmSchema.reportSets.insert(ReportSet(0, "Monthly", 1, false, "me@localhost", "um@localhost", None))
      UmSchema.reportSetReports.insert(ReportSetReport(set.id, 26))
    }
    val manage = WebApp.admin().get("/manage")
    assertTrue(manage.ajax("oesSave", "server" -> "").text.contains("Please specify host for Outgoing Email Server."))
    val server = Seq("server" -> "127.0.0.1", "port" -> smtp.getSmtp.getPort.toString, "connectionSecurity" -> "None")
    // This sends the test mail without saving, and the answer is checked for an inactiveButton
    // class.
    assertTrue(manage.ajax("oesSendTestEmail", server: _*).body.contains("inactiveButton"))
    // .get fails the test if no received message has the test subject.
    val mail = smtp.getReceivedMessages.find(_.getSubject.startsWith("Test email to validate email settings")).get
    assertEquals(InitParams.autoReportingToEmail, mail.getRecipients(javax.mail.Message.RecipientType.TO).head.toString)
    manage.ajax("oesSave", server: _*)
    assertEquals((Some("127.0.0.1"), smtp.getSmtp.getPort), transaction(UmSchema.emailServer.map(s => (s.server, s.port)).head))
    // Polls up to 300 times at 200 ms, about 60 seconds, for a mail addressed to me@localhost, the
    // report set's address; exists stops at the first success.
    assertTrue((1 to 300).exists { _ => Thread.sleep(200); smtp.getReceivedMessages.exists(_.getAllRecipients.mkString == "me@localhost") })
  }

  @Test def emailAlertsAreSavedAndATestAlertSent(): Unit = {
    // An email server is inserted only when none exists, since another test of this class may
    // already have saved one.
    transaction(if (UmSchema.emailServer.isEmpty) UmSchema.emailServer.insert(
      new EmailServer().copy(server = Some("127.0.0.1"), port = smtp.getSmtp.getPort)))
    val manage = WebApp.admin().get("/manage")
    assertTrue(manage.ajax("eaSave", "alertFrom" -> "um", "alertTo" -> "ops@example.org").text
      .contains("A valid email address for “From” is required."))
    manage.ajax("eaSave", "alertFrom" -> "um@example.org", "alertTo" -> "ops@example.org", "okCollection" -> "true",
      "sendTestAlert" -> "true")
    val alerts = transaction(UmSchema.emailAlerts.single)
    assertEquals(("ops@example.org", "um@example.org", true), (alerts.to, alerts.from, alerts.okCollection))
    assertTrue(smtp.getReceivedMessages.exists(_.getSubject == "Collection alert test"))
    // Empty addresses with both collection flags off remove the alerts row.
    manage.ajax("eaSave", "alertFrom" -> "", "alertTo" -> "", "okCollection" -> "false", "failedCollection" -> "false")
    assertTrue(transaction(UmSchema.emailAlerts.isEmpty))
  }

  @Test def theProxyIsSavedWithAValidPortAndCleared(): Unit = {
    val b = WebApp.admin()
    val manage = b.get("/manage")
    // 70000 is above 65535, the largest TCP port, so nothing is saved.
    manage.ajax("proxySave", "proxyHost" -> "proxy.local", "proxyPort" -> "70000")
    assertTrue(messages.exists(_.startsWith("Not a valid port number")))
    assertNull(transaction(ProxySettings.getProxySettings))
    manage.ajax("proxySave", "proxyHost" -> "proxy.local", "proxyPort" -> "3128")
    assertEquals(("proxy.local", 3128), transaction(ProxySettings.getProxySettings match { case p => (p.hostname, p.port) }))
    b.get("/manage").ajax("proxyDelete")
    assertNull(transaction(ProxySettings.getProxySettings))
    assertTrue(b.get("/manage").text.contains("var selectedTabIndex = 2"))
  }

  @Test def ldapSettingsNeedAllValuesAndAnEmptyHostDeletesThem(): Unit = {
    val manage = WebApp.admin().get("/manage")
    assertTrue(manage.ajax("ldapTab @submit", "ldapTab host" -> "ldap.local").text
      .contains("If an LDAP host is provided, all other LDAP values except port are required"))
    manage.ajax("ldapTab @submit", "ldapTab host" -> "ldap.local", "ldapTab port" -> "389", "dn" -> "cn=admin",
      "ldapPassword" -> "secret", "baseDn" -> "dc=local", "objectClass" -> "person", "userNameAttr" -> "uid")
    val ldap = transaction(UmSchema.ldapServers.single)
    // The id of 1 expects the first row of the freshly made table. The password is stored
    // encrypted and is decrypted here with the application's key phrase and salt.
    assertEquals((1, "ldap.local", "secret"), (ldap.id, ldap.host, ldap.decrypt(ldap.password, InitParams.encryptionKeyPhrase,
      InitParams.encryptionKeySalt)))
    WebApp.admin().get("/manage").ajax("ldapTab @submit", "ldapTab host" -> "")
    assertTrue(transaction(UmSchema.ldapServers.isEmpty))
  }

  @Test def anUntrustedLdapsCertificateIsRejectedOrAcceptedAndTheSettingsSaved(): Unit = {
    val server = LoginTest.ldap(ssl = true)
    try {
      val fields = LoginTest.ldapSettings(server) :+ ("useSsl" -> "true")
      val manage = WebApp.admin().get("/manage")
      // The first submit with useSsl meets the server's self-signed certificate.
      val rejected = manage.ajax("ldapTab @submit", fields: _*)
      assertTrue(rejected.text, rejected.text.contains("The LDAP server's certificate is not trusted"))
      rejected.ajax("reject")
      assertTrue(transaction(UmSchema.ldapServers.isEmpty))
      val dialog = manage.ajax("ldapTab @submit", fields: _*)
      // The dialog shows the host and two fingerprints in colon-separated hex, one of 16 bytes and
      // one of 20.
      assertTrue(dialog.text.matches(".*127.0.0.1 ([0-9a-f]{2}:){15}[0-9a-f]{2} ([0-9a-f]{2}:){19}[0-9a-f]{2}.*"))
      dialog.ajax("accept")
      // After accept the certificate is trusted: checkCert gives Right(None), where an untrusted
      // host gives a defined value.
      assertEquals(Right(None), CertUtil.checkCert("127.0.0.1", server.getListenPort))
      assertTrue(transaction(UmSchema.ldapServers.single.useSsl))
      // A fresh browser logs ann in over LDAPS with the saved settings.
      assertEquals("/manage", new Browser().get("/").submit("submit", "userName" -> "ann", "password" -> "ann pw").path)
    } finally {
      WebApp.admin().get("/manage").ajax("ldapTab @submit", "ldapTab host" -> "")
      server.shutDown(true)
    }
  }

  @Test def theCollectionMinuteAndTheReportSettingsAreSaved(): Unit = {
    val manage = WebApp.admin().get("/manage")
    // startMinute is sent with the ajax call of the settings tab's hidden input.
    manage.ajax("settingsTab @hidden", "startMinute" -> "7")
    assertEquals(7, transaction(CollectionSettings.fetch.startMinute))
    assertTrue(manage.ajax("reportsSave", "cap" -> "lots").text.contains("Cap must be an integer"))
    manage.ajax("reportsSave", "cap" -> "8", "standalone" + Products.NsxEnterprise.id -> "true")
    // The cap is entered in units of 1024 MB, so 8 is stored as 8 × 1024 = 8192.
    assertEquals(8192, transaction(ReportSettings.get.perVmMemCapMb))
    // Marking only NSX Enterprise as standalone stores all three NSX editions as separate
    // products.
    assertEquals(Set(Products.NsxEnterprise, Products.NsxAdvanced, Products.NsxBase).map(_.id),
      transaction(UmSchema.separateProducts.map(_.productId).toSet))
  }
}
