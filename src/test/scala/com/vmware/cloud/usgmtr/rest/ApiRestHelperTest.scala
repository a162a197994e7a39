package com.vmware.cloud.usgmtr.rest

import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import scala.language.reflectiveCalls
import scala.xml.{Elem, NodeSeq, XML}

import akka.actor.{Actor, ActorSystem, Props}
import net.liftweb.http.{InMemoryResponse, S, StreamingResponse}
import net.liftweb.json.JsonParser
import net.liftweb.mocks.MockHttpServletRequest
import net.liftweb.mockweb.MockWeb
import net.liftweb.util.NamedPF
import org.apache.commons.io.output.ByteArrayOutputStream
import org.junit.Assert._
import org.junit.Test
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.apimsg.{CredentialsOk, ProcessChangeSets}
import com.vmware.cloud.usgmtr.collect.{Collector, StandIns, State, VcTesting}
import com.vmware.cloud.usgmtr.db.TestRows
import com.vmware.cloud.usgmtr.db.TestRows.{fresh, rolledBack}
import com.vmware.cloud.usgmtr.model.VcopsLicenseNames
import com.vmware.cloud.usgmtr.report.ReportHeader
import com.vmware.cloud.usgmtr.report.defs.ReportDefinitions
import com.vmware.cloud.usgmtr.schema._

/**
 * The REST API through its route table, as Lift's stateless dispatch serves it inside Boot's
 * per-request transaction; each test's rows are rolled back (but those VcDao.add commits itself).
 */
class ApiRestHelperTest {
  import ApiRestHelperTest._

  @Test def r1Customers(): Unit = rolledBack {
    val name = "Customer " + fresh
    val created = call("POST", "/api/customer", <customer><name>{name}</name><country>DE</country><postalCode>10115</postalCode></customer>)
    assertEquals(201, created.code)
    val id = (created.xml \ "id").text.toInt
    assertEquals(Seq(name, "Germany", "10115"), Seq("name", "country", "postalCode").map(created.xml \ _).map(_.text))
    assertEquals(Seq(("DE", "10115")), UmSchema.customerLocations.where(_.customerId === id).map(l => (l.countryCode, l.postalCode)).toSeq)

    assertEquals(200, call("PUT", s"/api/customer/$id", <customer><name>{name} B</name></customer>).code)
    assertEquals(s"$name B", UmSchema.customers.lookup(id).get.name)
    assertEquals(s"$name B", (call("GET", s"/api/customer/$id").xml \ "name").text)
    assertTrue((call("GET", "/api/customer").xml \ "customer" \ "id").map(_.text).contains(id.toString))
    assertEquals(<rules/>, call("GET", s"/api/customer/$id/rules").xml)
    assertTrue(call("GET", "/api/customer/export").text.contains(s"$name B"))

    assertEquals(200, call("POST", "/api/customer/import", s"$name C\tFR\t75001\n").code)
    assertEquals(1, UmSchema.customers.where(_.name === s"$name C").size)

    assertEquals(204, call("DELETE", s"/api/customer/$id").code)
    assertEquals(None, UmSchema.customers.lookup(id))
    assertEquals(404, call("GET", s"/api/customer/$id").code)
  }

  @Test def r2Rules(): Unit = rolledBack {
    val vc = TestRows.vc()
    val customer = UmSchema.customers.insert(Customer(0, provider.id, "Customer " + fresh))
    def rule(value: String, name: String = customer.name) = <rule><vcServerId>{vc.id}</vcServerId><customerName>{name}</customerName>
      <objectType>VM</objectType><valueType>Unique ID</valueType><value>{value}</value></rule>
    val created = call("POST", "/api/rule", rule("vm-40"))
    assertEquals(created.text, 201, created.code)
    val id = (created.xml \ "id").text.toInt
    assertEquals(Seq(vc.id, customer.id).map(_.toString), Seq("vcServerId", "customerId").map(created.xml \ _).map(_.text))
    assertEquals(Some(Some("vm-40")), UmSchema.customerVmRules.lookup(id).map(_.value))

    val updated = call("PUT", s"/api/rule/$id", rule("vm-41"))
    assertEquals(201, updated.code)
    val newId = (updated.xml \ "id").text.toInt
    assertEquals(None, UmSchema.customerVmRules.lookup(id))
    assertEquals("vm-41", (call("GET", s"/api/rule/$newId").xml \ "value").text)
    assertTrue((call("GET", "/api/rule").xml \ "rule" \ "id").map(_.text).contains(newId.toString))
    assertEquals(403, call("POST", "/api/rule", rule("vm-41")).code) // the same rule again
    // a refused update keeps the rule
    assertEquals(400, call("PUT", s"/api/rule/$newId", rule("vm-42", "Nobody " + fresh)).code)
    assertEquals(Some(Some("vm-41")), UmSchema.customerVmRules.lookup(newId).map(_.value))

    assertEquals(204, call("DELETE", s"/api/rule/$newId").code)
    assertEquals(None, UmSchema.customerVmRules.lookup(newId))
  }

  @Test def r3Provider(): Unit = rolledBack {
    def xml(company: String) = <provider><company>{company}</company><contact>Ann</contact><phone>555</phone>
      <email>ann@example.com</email><partnerId>P1</partnerId><contractNum>C1</contractNum><siteId>S1</siteId>
      <portalUserName>ann</portalUserName><portalPassword>portal-pw</portalPassword></provider>
    val company = "Company " + fresh
    assertEquals(400, call("POST", "/api/provider", xml(company)).code) // there is one already: update only
    assertEquals(204, call("PUT", "/api/provider", xml(company)).code)
    val got = call("GET", "/api/provider").xml
    assertEquals(Seq(company, "portal-pw"), Seq(got \ "company", got \ "portalPassword").map(_.text))
    val row = UmSchema.providers.lookup((got \ "id").text.toInt).get
    assertEquals(company, row.company)
    assertNotEquals("portal-pw", row.portalPassword)
    assertTrue((call("GET", "/api/providers").xml \ "provider" \ "company").map(_.text).contains(company))
  }

  @Test def r4Reports(): Unit = rolledBack {
    val link = (call("GET", "/api/report").xml \ "report" \ "link").head
    assertEquals("get", (link \ "@method").text)
    val href = (link \ "@href").text
    assertEquals(s"/api/report/${ReportDefinitions.apiReports.head.id}", href)
    val month = "?dateFrom=2015010100&dateTo=2015020100"

    val tsv = call("GET", href + month)
    assertEquals((200, "text/tab-separated-values"), (tsv.code, tsv.headers("Content-Type")))
    assertTrue(tsv.text, tsv.text.split("\n").last.startsWith("#" + ReportHeader.MAC))
    val json = call("GET", href + month, contentType = "application/json")
    assertEquals("application/json", json.headers("Content-Type"))
    assertEquals(Set("header", "body"), JsonParser.parse(json.text).asInstanceOf[net.liftweb.json.JObject].values.keySet)

    assertEquals(400, call("GET", href).code) // no dates
    assertEquals(400, call("GET", s"$href$month&customerName=nobody-$fresh").code)
  }

  @Test def r5AutoReportingSets(): Unit = rolledBack {
    val licenseSet = UmSchema.licenseSets.insert(LicenseSet(0, "Set " + fresh, false))
    val reportId = ReportDefinitions.reportIdsToReports.keys.head
    def xml(day: Int, reports: Seq[Int]) = <autoReportingSet><name>Monthly</name><reportingDay>{day}</reportingDay>
      <to>ops@example.com</to><from>meter@example.com</from>{reports.map(r => <ReportSetReport>{r}</ReportSetReport>)}
      <ReportSetLicenseSet>{licenseSet.id}</ReportSetLicenseSet></autoReportingSet>
    val created = call("POST", "/api/autoReportingSet", xml(5, Seq(reportId)))
    assertEquals(200, created.code)
    val id = (created.xml \ "id").text.toInt
    assertEquals(Seq(reportId), UmSchema.reportSetReports.where(_.reportSetId === id).map(_.reportId).toSeq)
    assertEquals(Seq(licenseSet.id), UmSchema.reportSetLicenseSets.where(_.reportSetId === id).map(_.licenseSetId).toSeq)

    assertEquals(200, call("PUT", s"/api/autoReportingSet/$id", xml(7, Nil)).code)
    assertEquals(7, UmSchema.reportSets.lookup(id).get.reportingDay)
    assertEquals(0, UmSchema.reportSetReports.where(_.reportSetId === id).size)
    assertEquals("7", (call("GET", s"/api/autoReportingSet/$id").xml \ "reportingDay").text)
    assertTrue((call("GET", "/api/autoReportingSet").xml \ "autoReportingSet" \ "id").map(_.text).contains(id.toString))
    assertEquals(400, call("POST", "/api/autoReportingSet", xml(29, Nil)).code) // reporting day 1 to 28
    assertEquals(400, call("POST", "/api/autoReportingSet", xml(5, Seq(-1))).code) // unknown report

    assertEquals(204, call("DELETE", s"/api/autoReportingSet/$id").code)
    assertEquals(None, UmSchema.reportSets.lookup(id))
  }

  @Test def r6VcenterServers(): Unit = {
    VcTesting.ready
    val host = "127.0.0.91" // on port 443, which VcDao.add takes when none is given
    transaction(update(UmSchema.vcServers)(s => where(s.host === host) set (s.host := s"$host-before-$fresh")))
    val uuid = "api-" + fresh
    val vc = VcTesting.Vc(host, VcTesting.inventory(uuid), fixedPort = 443, trust = false)
    // what the new vCenter's monitor sends goes here, not to the probe the collector tests await on
    val shared = Collector.opInternalApi
    val sent = new LinkedBlockingQueue[AnyRef]
    Collector.opInternalApi = Some(actors.actorOf(Props(new Actor {
      def receive = { case m: AnyRef => sent.add(m); sender() ! "saved" }
    })))
    try {
      def xml(first: Boolean, password: String = VcTesting.Password) = <vcServer>{if (first) <hostname>{host}</hostname>}
        <username>{VcTesting.User}</username><password>{password}</password><sso>0</sso></vcServer>
      val created = call("POST", s"/api/products/vcServers", xml(first = true))
      assertEquals(created.text, 201, created.code)
      val id = (created.xml \ "id").text.toInt
      assertEquals(Seq(host, uuid, "true"), Seq("hostname", "instanceUuid", "active").map(created.xml \ _).map(_.text))
      val row = transaction(UmSchema.vcServers.lookup(id).get)
      assertEquals((uuid, true), (row.instanceUuid, row.active))
      assertNotEquals(VcTesting.Password, row.password)
      val monitored = Iterator.continually(sent.poll(60, TimeUnit.SECONDS)).collectFirst {
        case ProcessChangeSets(`id`, sets, true) => sets.size
        case null => throw new AssertionError("the vCenter's monitor sent no inventory")
      }
      assertTrue(monitored.get > 0)

      assertEquals(uuid, (call("GET", s"/api/products/vcServers/$id").xml \ "vcServer" \ "instanceUuid").text)
      assertTrue((call("GET", "/api/products/vcServers").xml \ "vcServer" \ "id").map(_.text).contains(id.toString))
      assertEquals(400, call("POST", s"/api/products/vcServers", xml(first = true)).code) // present already
      vc.write(VcTesting.inventory(uuid, password = "New-Pass")) // changed on the vCenter, then saved here
      assertEquals(204, call("PUT", s"/api/products/vcServers/$id", xml(first = false, "New-Pass")).code)
      // the collector and the server's monitor take the saved entry
      assertTrue(Iterator.fill(600) { Thread.sleep(50); State.vcServers.get(host).map(_.password) }.contains(Some("New-Pass")))
      assertEquals(204, call("DELETE", s"/api/products/vcServers/$id").code)
      assertFalse(transaction(UmSchema.vcServers.lookup(id).get.active))
      while (State.vcServers.contains(host)) Thread.sleep(50)
    } finally {
      vc.server.stop()
      Collector.opInternalApi = shared
    }
  }

  @Test def r7VcdServers(): Unit = rolledBack {
    val host = StandIns.host("vcd")
    update(UmSchema.vcdServers)(s => where(s.host === host) set (s.host := s"$host-before-$fresh"))
    val xml = <vcdServer><hostname>{host}</hostname><port>443</port><username>meter</username><password>vcd-pw-7</password></vcdServer>
    val created = call("POST", "/api/products/vcdServers", xml)
    assertEquals(created.text, 201, created.code)
    val id = (created.xml \ "id").text.toInt
    assertEquals(s"/api/products/vcdServers/$id", created.headers("Location"))
    assertEquals(Seq(host, "10.0.0.4"), Seq("hostname", "version").map(created.xml \ _).map(_.text))
    assertEquals(Some(("meter", "10.0.0.4")), UmSchema.vcdServers.lookup(id).map(s => (s.decrypted.userName, s.version)))
    checked(host)

    val change = <vcdServer><username>meter</username><password>vcd-pw-7</password></vcdServer>
    assertEquals(204, call("PUT", s"/api/products/vcdServers/$id", change).code)
    assertEquals(403, call("PUT", s"/api/products/vcdServers/$id", <vcdServer><username>meter</username><password>bad</password></vcdServer>).code)
    assertEquals(host, (call("GET", s"/api/products/vcdServers/$id").xml \ "hostname").text)
    assertEquals(204, call("DELETE", s"/api/products/vcdServers/$id").code)
    assertFalse(UmSchema.vcdServers.lookup(id).get.active)
    val ids = (query: String) => (call("GET", "/api/products/vcdServers" + query).xml \ "vcdServer" \ "id").map(_.text)
    assertEquals((true, false), (ids("?active=false").contains(id.toString), ids("?active=true").contains(id.toString)))
    assertEquals(400, call("GET", "/api/products/vcdServers?active=maybe").code)
  }

  @Test def r8VraServers(): Unit = rolledBack {
    val host = s"vra-$fresh.test"
    def xml(user: String) = <vraServer><hostname>{host}</hostname><username>{user}</username><password>pw</password>
      <cafeHost>{host}</cafeHost><solutionUser>meter-solution</solutionUser><cafePassword>cafe-pw</cafePassword></vraServer>
    val created = call("POST", "/api/products/vraServers", xml("corp\\meter"))
    assertEquals(201, created.code)
    val id = (created.xml \ "id").text.toInt
    assertEquals(Some("corp\\meter"), UmSchema.vcacServers.lookup(id).map(_.decrypted.userName))

    assertEquals(204, call("PUT", s"/api/products/vraServers/$id", xml("corp\\other")).code)
    assertEquals(Some("corp\\other"), UmSchema.vcacServers.lookup(id).map(_.decrypted.userName))
    assertEquals(host, (call("GET", s"/api/products/vraServers/$id").xml \ "vraServer" \ "hostname").text)
    assertTrue((call("GET", "/api/products/vraServers").xml \ "vraServer" \ "id").map(_.text).contains(id.toString))
    assertEquals(204, call("DELETE", s"/api/products/vraServers/$id").code)
    assertFalse(UmSchema.vcacServers.lookup(id).get.active)
    assertEquals(404, call("DELETE", s"/api/products/vraServers/$id").code)
    assertEquals(201, call("POST", "/api/products/vraServers", xml("corp\\meter")).code) // a deleted host comes back
    assertTrue(UmSchema.vcacServers.lookup(id).get.active)
  }

  @Test def r9NsxServers(): Unit = rolledBack {
    val vc = TestRows.vc()
    def xml(password: String) = <nsxServer><host>{StandIns.host("nsx")}</host><port>443</port><userName>nsx-meter</userName>
      <password>{password}</password><vchost>{vc.host}</vchost></nsxServer>
    val created = call("POST", "/api/products/nsxServers", xml("nsx-pw-2"))
    assertEquals(created.text, 201, created.code)
    val id = (created.xml \ "id").text.toInt
    assertEquals(Some(vc.host), UmSchema.nsxServers.lookup(id).map(_.vchost))
    checked(StandIns.host("nsx"))
    assertEquals(400, call("POST", "/api/products/nsxServers", xml("nsx-pw-2")).code) // the vCenter has its NSX
    assertEquals(400, call("PUT", s"/api/products/nsxServers/$id", xml("bad")).code) // login fails

    assertEquals(204, call("PUT", s"/api/products/nsxServers/$id", xml("nsx-pw-2")).code)
    checked(StandIns.host("nsx"))
    assertEquals(vc.host, (call("GET", s"/api/products/nsxServers/$id").xml \ "nsxServer" \ "vchost").text)
    assertTrue((call("GET", "/api/products/nsxServers").xml \ "nsxServer" \ "id").map(_.text).contains(id.toString))
    assertEquals(204, call("DELETE", s"/api/products/nsxServers/$id").code)
    assertFalse(UmSchema.nsxServers.lookup(id).get.active)
  }

  @Test def r10HorizonDaas(): Unit = rolledBack {
    val host = s"daas-$fresh.test"
    def xml(models: Int) = <desktoneServer><hostname>{host}</hostname><username>corp\meter</username><password>pw</password>
      <sessionModels>{models}</sessionModels></desktoneServer>
    val created = call("POST", "/api/products/horizonDaas", xml(2))
    assertEquals(201, created.code)
    val id = (created.xml \ "id").text.toInt
    assertEquals(Some(2), UmSchema.desktoneServers.lookup(id).map(_.sessionModels))
    assertEquals(400, call("POST", "/api/products/horizonDaas", xml(2)).code) // present already

    assertEquals(204, call("PUT", s"/api/products/horizonDaas/$id", xml(3)).code)
    assertEquals(Some(3), UmSchema.desktoneServers.lookup(id).map(_.sessionModels))
    assertEquals("3", (call("GET", s"/api/products/horizonDaas/$id").xml \ "DesktoneServer" \ "sessionModels").text)
    assertEquals(204, call("DELETE", s"/api/products/horizonDaas/$id").code)
    val ids = (call("GET", "/api/products/horizonDaas?active=false").xml \ "DesktoneServer" \ "id").map(_.text)
    assertTrue(ids.contains(id.toString))
  }

  @Test def r11VcOpsServers(): Unit = rolledBack {
    val server = UmSchema.vcopsServers.insert(VcopsServer(0, true, s"vrops-$fresh.test", "6.7.0", VcopsLicenseNames.idForName(""), "admin", "", TestRows.ts("2015-01-01 00:00:00")))
    assertTrue((call("GET", "/api/products/vcOpsServers").xml \ "vcOpsServer" \ "id").map(_.text).contains(server.id.toString))
    val put = call("PUT", s"/api/products/vcOpsServers/${server.id}", <vcOpsCredentials><username>meter</username><password>ops-pw</password></vcOpsCredentials>)
    assertEquals(204, put.code)
    val row = UmSchema.vcopsServers.lookup(server.id).get
    assertEquals(("meter", "ops-pw"), (row.decrypted.userName, row.decrypted.password))
  }

  @Test def badRequestsAre400(): Unit = rolledBack {
    val notXml = call("POST", "/api/customer", "<customer>", "text/xml")
    assertEquals(400, notXml.code)
    // a missing field: NsxDao lets the parser's failure escape, CustomersDao catches it
    val missing = call("POST", "/api/products/nsxServers", <nsxServer><host>nsx.test</host></nsxServer>)
    assertEquals((400, "<nsxServer>: element <port> expected"), (missing.code, missing.text))
    assertEquals(400, call("POST", "/api/customer", <customer/>).code)
    // unknown ids
    assertEquals(400, call("PUT", "/api/products/vcServers/0", <vcServer><username>u</username><password>p</password></vcServer>).code)
    assertEquals(400, call("DELETE", "/api/products/horizonDaas/0").code)
    assertEquals(404, call("GET", "/api/customer/0").code)
  }
}

object ApiRestHelperTest {
  case class Answer(code: Int, headers: Map[String, String], text: String) {
    def xml: Elem = XML.loadString(text)
  }

  lazy val actors: ActorSystem = ActorSystem("api-test")

  /** The collector checked the server's credentials, as the DAO asked it to. */
  def checked(host: String): Unit = VcTesting.await() { case c: CredentialsOk if c.host == host => }

  /** The provider customers belong to (Authenticator.providerId); made once, if the database has none. */
  lazy val provider: Provider = {
    VcTesting.ready
    transaction(UmSchema.providers.lookup(1).getOrElse(UmSchema.providers.insert(Provider.empty)))
  }

  /**
   * The route table's answer to a request with an XML or text body, as LiftServlet's stateless
   * dispatch gives it, in a transaction as Boot wraps each request.
   */
  def call(method: String, url: String, body: Any = NodeSeq.Empty, contentType: String = null): Answer = {
    provider
    val mock = new MockHttpServletRequest("http://localhost" + url)
    mock.method = method
    body match {
      case xml: NodeSeq if xml.nonEmpty => mock.body = xml
      case text: String => mock.body_=(text, Option(contentType).getOrElse("text/plain"))
      case _ => Option(contentType).foreach(mock.contentType = _)
    }
    MockWeb.testReq(mock) { req =>
      val answer = S.statelessInit(req)(inTransaction(NamedPF.applyBox(req, List(ApiRestHelper)).flatMap(_())))
      answer.openOrThrowException(s"no route for $method $url").toResponse match {
        case r: InMemoryResponse => Answer(r.code, r.headers.toMap, new String(r.data, UTF_8))
        case r: StreamingResponse =>
          val out = new ByteArrayOutputStream
          val buf = new Array[Byte](8192)
          Iterator.continually(r.data.read(buf)).takeWhile(_ >= 0).foreach(out.write(buf, 0, _))
          r.onEnd()
          Answer(r.code, r.headers.toMap, new String(out.toByteArray, UTF_8))
      }
    }
  }
}
