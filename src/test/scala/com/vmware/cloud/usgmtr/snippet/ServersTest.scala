package com.vmware.cloud.usgmtr.snippet

import java.nio.file.Paths
import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.ActorRef
import org.apache.log4j.{AppenderSkeleton, Level, Logger}
import org.apache.log4j.spi.LoggingEvent
import org.joda.time.DateTime
import bootstrap.liftweb.UmActors
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import org.squeryl.PrimitiveTypeMode._
import standin.vcenter.StandInVcenter

import com.vmware.cloud.usgmtr.ResourceState
import com.vmware.cloud.usgmtr.apimsg.NotifyCollectionFinished
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.collect.{Collector, VcTesting}
import com.vmware.cloud.usgmtr.schema._

object ServersTest {
  var vcenter: StandInVcenter = _
  private var api: Option[ActorRef] = None

  // The collector answers the application's internal API, which tests of the collectors in this
  // JVM may have replaced with probes of theirs: set again for this class, then given back.
  @BeforeClass def start(): Unit = {
    WebApp.freshDatabase()
    transaction(UmSchema.customers.insert(Customer(0, 1, "Acme")))
    vcenter = StandInVcenter.start(Paths.get("stubs/vcenter-inventory.xml"), "127.0.0.1", 0)
    api = Collector.opInternalApi
    Collector.opInternalApi = Some(UmActors.internalApi)
  }

  @AfterClass def stop(): Unit = { vcenter.stop(); Collector.opInternalApi = api }

  /** What f finds within a minute. */
  def await[T](f: => Option[T]): T =
    Iterator.continually { val r = transaction(f); if (r.isEmpty) Thread.sleep(200); r }.take(300).flatten
      .toStream.headOption.getOrElse(throw new AssertionError("not in time"))
}

/** J14-J16, J20-J21: a vCenter Server added from the Manage page, its inventory in the Rules page. */
class ServersTest {
  import ServersTest._

  @Test def aVcenterIsSavedOnceItsCertificateIsAcceptedAndItsInventoryTakesRules(): Unit = {
    val b = WebApp.admin()
    val manage = b.get("/manage")
    val dialog = manage.ajax("vcServers =Add")
    assertTrue(dialog.ajax("save", "host" -> "127.0.0.1").text.contains("Required fields are missing"))
    dialog.ajax("save", "host" -> "127.0.0.1", "port" -> vcenter.port.toString, "user" -> "administrator@vsphere.local",
      "password" -> "Example-Pass1")
    assertTrue(manage.cometUntil("fingerprint").text.contains("vCenter Server 127.0.0.1"))
    manage.ajax("=Accept_All")
    val vc = await(UmSchema.vcServers.where(_.host === "127.0.0.1").headOption)
    await(UmSchema.vms.where(_.vcName === "web-01").headOption)
    await(ResourceState.resourceTree(vc.id).filter(_.vmNodesByMoId.contains("vm-40")))
    assertTrue(b.get("/manage").text.contains(s"127.0.0.1 6.7.0 ${vcenter.port} administrator@vsphere.local"))

    assertTrue(b.post("/tree", Nil).body.contains("127.0.0.1"))
    assertTrue(b.post("/tree", Seq("id" -> vc.id.toString)).body.contains("DC-East"))
    val rules = b.get("/rules")
    rules.change("<select>", "Acme")
    rules.change("valueText @text", "group-v20")
    rules.ajax("createRule <button>")
    assertTrue(b.get("/mappedVms").text.contains("group-v20 127.0.0.1 web-01")) // applied when it is created
    val reapplied = rules.ajax("=Reapply_Rules").text
    assertTrue(reapplied, reapplied.contains("Acme 127.0.0.1 Folder Unique ID group-v20 Web 1"))
    val mapped = b.get("/mappedVms").text
    assertTrue(mapped, mapped.contains("group-v20 127.0.0.1 web-01"))
    assertTrue(b.get("/unmappedVms").text.contains("shop-db"))

    // the row holds the decrypted server: deleting it decrypts nothing (a failure is logged)
    val errors = new ConcurrentLinkedQueue[String]
    val appender = new AppenderSkeleton {
      def append(e: LoggingEvent): Unit = if (e.getLevel == Level.ERROR) errors.add(e.getRenderedMessage)
      def close(): Unit = ()
      def requiresLayout = false
    }
    Logger.getLogger(classOf[VcServer].getName).addAppender(appender)
    try b.get("/manage").ajax(s"vcServers-${vc.id} =Delete").confirm()
    finally Logger.getLogger(classOf[VcServer].getName).removeAppender(appender)
    assertTrue(errors.toString, errors.isEmpty)
    assertFalse(await(UmSchema.vcServers.lookup(vc.id)).active)
    assertTrue(b.get("/manage").ajax("vcServers @checkbox").text.contains("Activate"))
  }

  /** A stand-in vCenter on host, its entry added on the Manage page; the page. */
  private def add(host: String, trust: Boolean): (VcTesting.Vc, Page) = {
    val vc = VcTesting.Vc(host, VcTesting.inventory("uuid-" + host), trust = trust)
    val manage = WebApp.admin().get("/manage")
    manage.ajax("vcServers =Add").ajax("save", "host" -> host, "port" -> vc.port.toString,
      "user" -> VcTesting.User, "password" -> VcTesting.Password)
    (vc, manage)
  }

  @Test def synchronizingAllInventoriesRebuildsTheInventoryTreeFromTheVcenter(): Unit = {
    val (vc, manage) = add("127.0.0.31", trust = true)
    val id = await(UmSchema.vcServers.where(_.host === vc.host).headOption).id
    def vmName = ResourceState.resourceTree(id).flatMap(_.vmNodesByMoId.get("vm-40")).map(_.name)
    def saved(name: String) = await(UmSchema.vms.where(v => v.vcServerId === id and v.vcName === name).headOption)
    saved("web-01") // the tree is built first
    assertEquals(Some("web-01"), vmName)
    vc.write(VcTesting.inventory("uuid-" + vc.host).replace("web-01", "web-02"))
    saved("web-02")
    assertEquals(Some("web-01"), vmName) // a change does not rename the tree's nodes
    manage.ajax("=Synchronize_All_vCenter_Inventories")
    await(vmName.filter(_ == "web-02"))
    manage.browser.get("/manage").ajax(s"vcServers-$id =Delete").confirm()
    vc.server.stop()
  }

  /** The list the page's comet renders again once the entry is saved: its Edit opens the dialog. */
  @Test def editInTheListRenderedAgainOpensTheDialog(): Unit = {
    val (vc, manage) = add("127.0.0.33", trust = true)
    val id = await(UmSchema.vcServers.where(_.host === vc.host).headOption).id
    val list = manage.cometUntil(s"vcServers-$id").copy(liftPageOf = Some(manage.liftPage))
    val dialog = list.ajax(s"vcServers-$id =Edit").text
    assertTrue(dialog, dialog.contains(s"vCenter Server Host ${vc.host} User name"))
    manage.browser.get("/manage").ajax(s"vcServers-$id =Delete").confirm()
    vc.server.stop()
  }

  /** A rule added through the API maps its VMs once the hourly collection's end is handled. */
  @Test def rulesAreReappliedAfterTheHourlyCollection(): Unit = {
    val (vc, manage) = add("127.0.0.34", trust = true)
    val id = await(UmSchema.vcServers.where(_.host === vc.host).headOption).id
    await(ResourceState.resourceTree(id).filter(_.vmNodesByMoId.contains("vm-40")))
    val customer = transaction(UmSchema.customers.insert(Customer(0, 1, "Hourly Co")))
    val rule = <rule><vcServerId>{id}</vcServerId><customerName>Hourly Co</customerName><objectType>VM</objectType>
      <valueType>Unique ID</valueType><value>vm-40</value></rule>
    assertEquals(201, manage.browser.request("POST", "/api/rule", "application/xml", rule.toString.getBytes("UTF-8")).status)
    Collector.send(NotifyCollectionFinished(DateTime.now, Nil))
    await(UmSchema.customerVms.where(_.customerId === customer.id).headOption)
    manage.browser.get("/manage").ajax(s"vcServers-$id =Delete").confirm()
    vc.server.stop()
  }

  @Test def discardAllEmptiesTheWaitingCertificatesAndTrustsNone(): Unit = {
    val (vc, manage) = add("127.0.0.32", trust = false)
    assertTrue(manage.cometUntil("fingerprint").text.contains("vCenter Server 127.0.0.32"))
    manage.ajax("=Discard_All")
    // the page's updates since it loaded: the last empties the table and hides it
    assertFalse(manage.cometUntil("hide()").body.split("certsTable").last.contains("127.0.0.32"))
    assertTrue(CertUtil.checkCert(vc.host, vc.port).right.get.isDefined)
    vc.server.stop()
  }
}
