/*
 * Checks how the collector answers certificate and credential checks sent to
 * Collector.servicePushDispatcher, reading back CredentialsOk, CertificateToAccept or Notice
 * messages through VcTesting.await. `check` records the host it targets in `checked`, so a
 * following `credentialsOk()` with no argument waits for that host's answer, and `ok` builds the
 * CredentialsOk expected for the same arguments. Every test starts and ends with `onlyServers()`
 * emptying the configured servers in State, so servers one test adds are not seen by the next. The
 * checked servers are those of products.xml, which are started and trusted the first time
 * StandIns.host reads `products`.
 */
package com.vmware.cloud.usgmtr.collect

import java.io.File

import org.junit.Assert._
import org.junit.{After, Before, Test}
import org.squeryl.PrimitiveTypeMode._
import standin.products.ProductServers

import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.collect.StandIns._
import com.vmware.cloud.usgmtr.collect.VcTesting.{await, ready}
import com.vmware.cloud.usgmtr.collect.vcops.VcopsFetcher
import com.vmware.cloud.usgmtr.commons.{ServerType, UmMessageType}
import com.vmware.cloud.usgmtr.schema.UmSchema

/**
 * J18 (and J9 for vRA): the certificate and credential checks the Manage page asks the collector
 * for, through the service push dispatcher, against the stand-ins of products.xml.
 */
class CredentialChecksTest {
  /**
   * Must set `checked` before sending so the answer can be matched by host; `other` travels
   * unchanged as the message's last field, as the vra check's VraCertOtherInfo does.
   */
  private def check(serverType: ServerType.Value, product: String, user: String, password: String, other: Option[Any] = None) = {
    checked = host(product)
    Collector.servicePushDispatcher ! CheckCertificate(serverType, checked, 443, Some(TestingCredentials(user, password)), other)
  }

  /**
   * Takes the same arguments as check, so each expected answer reads like the call that caused it;
   * port 443 matches the one check sends.
   */
  private def ok(serverType: ServerType.Value, product: String, user: String, password: String, observed: Option[ServerObservedData] = None,
                 other: Option[Any] = None) =
    CredentialsOk(State.providerId, serverType, host(product), 443, other, Some(TestingCredentials(user, password)), observed)

  /** The CredentialsOk sent for the host (that of the last check unless given). */
  private var checked = ""
  /**
   * Only a CredentialsOk for `host` matches; e.g. check(..., "nsx", ...) followed by
   * credentialsOk() matches the answer for host("nsx").
   */
  private def credentialsOk(host: String = checked) = await() { case c: CredentialsOk if c.host == host => c }

  private lazy val vrops = vropsAt(host("vrops"), "7.0.0", "vrops-pw-6")

  @Before def configuration(): Unit = {
    ready
    onlyServers()
  }

  @After def forget(): Unit = onlyServers()

  @Test def aNewCertificateIsOfferedAndOnceAcceptedTheCredentialsAreTested(): Unit = {
    val untrusted = ProductServers.start(new File(data, "untrusted.xml"), new File(buildDir, "standin-untrusted"))
    try {
      val creds = Some(TestingCredentials("nsx-new", "nsx-pw-new"))
      Collector.servicePushDispatcher ! CheckCertificate(ServerType.nsxServers, "127.0.2.2", 443, creds, None)
      val offered = await() { case c @ CertificateToAccept(_, _, "127.0.2.2", _, _, _, _) => c }
      assertEquals((ServerType.nsxServers, "127.0.2.2", 443), (offered.serverType, offered.host, offered.port))
      Collector.servicePushDispatcher ! SaveCertificate(ServerType.nsxServers, "127.0.2.2", 443, creds, offered.cert, None)
      assertEquals(CredentialsOk(State.providerId, ServerType.nsxServers, "127.0.2.2", 443, None, creds, None), credentialsOk("127.0.2.2"))
    } finally untrusted.stop()
  }

  /**
   * Only vcav and vcd report an ObservedVersion here; nsx and daas answer with None.
   */
  @Test def eachProductsCredentialsAreTestedAndWhatIsObservedIsSent(): Unit = {
    check(ServerType.nsxServers, "nsx", "nsx-meter", "nsx-pw-2")
    assertEquals(ok(ServerType.nsxServers, "nsx", "nsx-meter", "nsx-pw-2"), credentialsOk())
    check(ServerType.vcavServers, "vcav", "vcav-meter", "vcav-pw-5")
    assertEquals(ok(ServerType.vcavServers, "vcav", "vcav-meter", "vcav-pw-5", Some(ObservedVersion("4.0.0.777"))), credentialsOk())
    check(ServerType.vcdServers, "vcd", "meter", "vcd-pw-7")
    assertEquals(ok(ServerType.vcdServers, "vcd", "meter", "vcd-pw-7", Some(ObservedVersion("10.0.0.4"))), credentialsOk())
    check(ServerType.horizonDaasServers, "daas", "acme\\dt-meter", "daas-pw-3")
    assertEquals(ok(ServerType.horizonDaasServers, "daas", "acme\\dt-meter", "daas-pw-3"), credentialsOk())

    val cafe = Some(VraCertOtherInfo(8, host("vra"), "cafe-admin@vsphere.local", "cafe-pw-8"))
    check(ServerType.vcacServers, "vra", "lab\\vra-meter", "vra-pw-8", cafe)
    val vra = credentialsOk()
    // The solution user's name is made by the collector, so only its prefix is checked and the
    // received observed data is reused in the expected message.
    val Some(VraSolutionInfo(8, cafeHost, solutionUser)) = vra.serverObservedData
    assertEquals(ok(ServerType.vcacServers, "vra", "lab\\vra-meter", "vra-pw-8", vra.serverObservedData, cafe), vra)
    assertEquals(host("vra"), cafeHost)
    assertTrue(solutionUser, solutionUser.startsWith("Collector-Service-"))

    // The vcops-type checks answer with an Info Notice naming the host rather than with
    // CredentialsOk.
    VcopsFetcher.vcopsLibs = Seq(vcopsLibs, vcopsLibs)
    for (ops <- Seq(vrops, VcopsServerT(11, host("vcops"), "5.8.2", "vcops-meter", "vcops-pw-4"))) {
      Collector.servicePushDispatcher ! CheckVcopsCreds(ops)
      assertEquals(UmMessageType.Info, await() { case Notice(_, text, t, _) if text == s"Credentials for ${ops.host} are correct" => t })
    }
  }

  @Test def badCredentialsAreReportedAndAWrongVrOpsPasswordIsForgotten(): Unit = {
    check(ServerType.nsxServers, "nsx", "nsx-meter", "wrong")
    assertEquals(UmMessageType.Error, await() { case Notice(_, text, t, _) if text == s"Bad credentials for NSX Manager ${host("nsx")}" => t })

    onlyServers(vrops)
    Collector.servicePushDispatcher ! CheckVcopsCreds(vrops.copy(password = "wrong"))
    assertEquals(UmMessageType.Error, await() { case Notice(_, text, t, _) if text == s"${vrops.host}: Incorrect username or password" => t })
    // A rejected vrops password is cleared to "" both in State and in the stored row.
    assertEquals("", State.vcopsServers(vrops.host).password)
    assertEquals("", transaction(UmSchema.vcopsServers.lookup(vrops.id).get.password))
  }
}
