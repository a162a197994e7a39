/*
 * Drives vc jobs (VCenterCollector.processVcs, the EventMonitors actors, collectorSaver,
 * SrmCollector, the vsan collection and PhUmCollector) against Vc servers that each test starts on
 * its own loopback address, and checks the messages they send through VcTesting.await. Each Vc
 * serves an `inventory` document, and its `t` method turns it into the VcServerT the jobs are
 * given, with a chosen id and UUID. Tests either set State.vcServers before a special collection
 * or start monitors directly, and stop the monitors in finally blocks. The distinct addresses keep
 * each test's hosts apart in State and in the database.
 */
package com.vmware.cloud.usgmtr.collect

import java.lang.management.ManagementFactory
import java.net.{InetSocketAddress, ServerSocket}
import java.nio.charset.StandardCharsets.UTF_8
import javax.management.ObjectName

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

import akka.actor.{ActorSystem, Props}
import akka.pattern.ask
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.junit.Assert._
import org.junit.{Before, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.collect.VcTesting._
import com.vmware.cloud.usgmtr.collect.srm.{NameAndUuid, SrmCollector}
import com.vmware.cloud.usgmtr.collect.vc.VCenterCollector
import com.vmware.cloud.usgmtr.collect.vc.events.{EventMonitors, StartMonitoring, StopAll, StopMonitoring}
import com.vmware.cloud.usgmtr.commons.{ServerType, UmMessageType}
import com.vmware.cloud.usgmtr.commons.umhealth.umHealthPing
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.schema.{KeyValueStore, UmSchema, VcServer}
import com.vmware.um.phservice.collector.PhUmCollector

/**
 * The vCenter jobs through the collector classes, against stand-in vCenters (stubs/) the tests
 * start; what the jobs send to the internal API is read from the probe (VcTesting). Needs the
 * database (UM_DB_URL, .ci/pg-start).
 */
class VCenterJobsTest {
  /**
   * Runs before each test, so the database and probe are ready before any Vc starts or any row is
   * written.
   */
  @Before def setUp(): Unit = VcTesting.ready

  /**
   * Storage policies added to the licence test's inventory. Its expected features,
   * List(List("vm-40"), List("vm-40", "vm-41")), follow from them: the erasure-coding profile-1
   * counts only vm-40 because vm-41 is nonCompliant there, while the IOPS limits of profile-1 and
   * profile-2 count vm-40 and vm-41.
   */
  private val profiles =
    """<storageProfile id="profile-1" name="RAID-5 limited">
      |  <capability id="replicaPreference" value="RAID-5/6 (Erasure Coding) - Capacity"/><capability id="iopsLimit" value="500"/>
      |  <vm ref="vm-40"/><vm ref="vm-41" status="nonCompliant"/>
      |</storageProfile>
      |<storageProfile id="profile-2" name="IOPS"><capability id="iopsLimit" value="100"/><vm ref="vm-41"/></storageProfile>""".stripMargin

  /** The vCenter's row in the database (in place of an earlier one of that host). */
  private def row(vc: Vc, uuid: String): VcServer = transaction {
    // Deletes rows matching either the host or the UUID, so a rerun never leaves two rows for one
    // vc; the insert stores the credentials encrypted.
    UmSchema.vcServers.deleteWhere(v => v.host === vc.host or v.instanceUuid === uuid)
    UmSchema.vcServers.insert(VcServer(0, uuid, "vc", "6.7.0", vc.host, vc.port, User, Password, 0, true, 0, None).encrypted)
  }

  private def changedVms(sets: Iterable[ChangeSet]) =
    // Keeps only VM change sets as (kind, moId) pairs, so comparisons ignore order and the host
    // and cluster sets.
    sets.filter(_.moType == "VirtualMachine").map(cs => cs.kind.toString -> cs.moId).toSet

  @Test def j1LicencesExtensionsAndStorageFeatures(): Unit = {
    // The @PORT@ in the extension URL is expected back as the Vc's own port, as the opSrmExt
    // assertion shows.
    val vc = Vc("127.0.0.41", inventory("uuid-j1", profiles +
      """<extension key="com.vmware.vcops" version="6.7.0" url="https://vrops.test/vcops-vsphere/"/>
        |<extension key="com.vmware.vcDr" version="8.1.0" url="https://127.0.0.41:@PORT@" thumbprint="AB:CD"/>""".stripMargin))
    State.vcServers = Map(vc.host -> vc.t(101, "uuid-j1", sso = 1))

    // The pattern Seq(info) throws a MatchError unless processVcs gives exactly one result for the
    // one configured vc.
    val Seq(info) = VCenterCollector.processVcs(Collector.ec, CollectionMsgQueue()).toSeq
    assertEquals(Some(("6.7.0", "https://vrops.test/vcops-vsphere/")), info.opVcopsExt.map(e => (e.version, e.serverUrl.toString)))
    assertEquals(Some(Seq(("8.1.0", s"https://127.0.0.41:${vc.port}", Some("AB:CD")))),
      info.opSrmExt.map(_.map(e => (e.version, e.serverUrl.toString, e.serverSha1Thumb))))

    // The collection's SaveLicenses carries true as its last field; those sent by event monitors
    // in the monitoring tests carry false.
    val licences = await() { case SaveLicenses(101, l, true) => l }
    assertEquals(licences, info.licenses)
    assertEquals(Set(
      ("VMware ESX Server", "uuid-j1:host-9", "esx01.test", "VMware vSphere 6 Enterprise Plus", "AAAAA-00002"),
      ("VMware ESX Server", "uuid-j1:host-10", "esx02.test", "VMware vSphere 6 Enterprise Plus", "AAAAA-00002"),
      ("VMware VSAN", "domain-c7", "Cluster-East", "VMware vSAN Advanced", "AAAAA-00003")),
      licences.map(l => (l.productName, l.entityId, l.entityDisplayName, l.licenseName, l.key)).toSet)

    // the storage-policy sub-job of the SSO login: erasure coding and IOPS limits in use
    val features = await() { case SaveStorageFeatureStatus("127.0.0.41", f) => f.map(_.toList).toList }
    assertEquals(List(List("vm-40"), List("vm-40", "vm-41")), features)
  }

  @Test def j2SnapshotOfAVersion40Vcenter(): Unit = {
    val vc = Vc("127.0.0.42", inventory("uuid-j2", version = "4.0.0"))
    State.vcServers = Map(vc.host -> vc.t(102, "uuid-j2"))
    VCenterCollector.processVcs(Collector.ec, CollectionMsgQueue())

    val r = await() { case SaveVC40Results(results, 102, _) => results }
    // The template tmpl-linux (vm-43) is left out of the VMs, and a cluster without a custom value
    // reads NoCustomValueReturned.
    assertEquals(Set("web-01" -> Some("resgroup-30"), "shop-db" -> Some("resgroup-v31")), // no template
      r.virtualMachines.map(vm => vm.vmName -> vm.opResourcePoolOrVapp.map(_.moId)).toSet)
    assertEquals(4096L, r.virtualMachines.find(_.vmName == "web-01").get.vmMemSize)
    assertEquals(Seq(("Shop", Some("group-v20"), None)), r.virtualApps.map(a => (a.name, a.opParentFolderMoId, a.opParentVappMoId)))
    assertEquals(Set("Production", "Resources"), r.resourcePools.map(_.name).toSet)
    assertEquals(Set("esx01.test", "esx02.test", "esx04.test"), r.hosts.map(_.name).toSet)
    assertEquals(Set(("Cluster-East", true, Seq("host-9", "host-10"), "gold"), ("Cluster-Plain", true, Seq("host-12"), "NoCustomValueReturned")),
      r.clusters.map(c => (c.name, c.isCluster, c.hostMoIds, c.customValue)).toSet)
    assertEquals(Seq("DC-East"), r.datacenters.map(_.name))
    assertEquals(3, (r.hostLicenseAssignments ++ r.otherLicenseAssignments).size)
  }

  /**
   * The first ProcessChangeSets, flagged true, holds the whole inventory as ENTER sets; after
   * vc.write changes what the server serves, the next one, flagged false, holds only the
   * difference, and State.localNameAndUuidByVcIdMoId follows both.
   */
  @Test def j3EventMonitorSendsTheInventoryThenItsChanges(): Unit = {
    val vc = Vc("127.0.0.43", inventory("uuid-j3"))
    val server = vc.t(103, "uuid-j3")
    Collector.eventMonitors ! StartMonitoring(server)
    try {
      await() { case SaveLicenses(103, l, false) if l.size == 3 => }
      val full = await() { case ProcessChangeSets(103, sets, true) => sets }
      assertEquals(Set("ENTER" -> "vm-40", "ENTER" -> "vm-41", "ENTER" -> "vm-43"), changedVms(full))
      assertEquals(Set("host-9", "host-10", "host-12"), full.filter(_.moType == "HostSystem").map(_.moId).toSet)
      assertEquals(Some(NameAndUuid("web-01", "bios-40")), State.localNameAndUuidByVcIdMoId.get(VcIdMoId(103, "vm-40")))

      // The replace must match the vm-43 element exactly as inventory renders it, or the template
      // stays and no LEAVE arrives.
      vc.write(inventory("uuid-j3", vms = """<vm id="vm-44" name="new-app" uuid="bios-44"/>""").replace("""<vm id="vm-43" name="tmpl-linux" host="host-9" template="true" powerState="poweredOff"/>""", ""))
      val changes = await() { case ProcessChangeSets(103, sets, false) => sets }
      assertEquals(Set("ENTER" -> "vm-44", "LEAVE" -> "vm-43"), changedVms(changes))
      assertEquals(Some(NameAndUuid("new-app", "bios-44")), State.localNameAndUuidByVcIdMoId.get(VcIdMoId(103, "vm-44")))
      assertEquals(None, State.localNameAndUuidByVcIdMoId.get(VcIdMoId(103, "vm-43")))
    } finally Collector.eventMonitors ! StopMonitoring(server)
  }

  @Test def j4WatchdogReplacesAFailedMonitor(): Unit = {
    // The server accepts only Old-Pass while the monitor logs in with the default Password, so its
    // first login fails; rewriting the inventory with the default password must then lead to a
    // full, non-empty change set without restarting monitoring.
    val vc = Vc("127.0.0.44", inventory("uuid-j4", password = "Old-Pass"))
    val server = vc.t(104, "uuid-j4")
    Collector.eventMonitors ! StartMonitoring(server)
    try {
      val failure = await() { case NotifyVcCollectionMsg(TimeHostnameMsg(_, "127.0.0.44", msg)) => msg }
      assertTrue(failure, failure.contains("incorrect user name or password"))
      vc.write(inventory("uuid-j4"))
      await(60) { case ProcessChangeSets(104, sets, true) if sets.nonEmpty => }
    } finally Collector.eventMonitors ! StopMonitoring(server)
  }

  /** The password was changed on the vCenter, then saved (a MonitorServerEvent): the monitor logs in with it. */
  @Test def j4ASavedPasswordReachesTheMonitor(): Unit = {
    // Both MonitorServerEvents go through PushQueues as the service pushes them; only the second
    // carries New-Pass, the password this server accepts.
    val vc = Vc("127.0.0.54", inventory("uuid-j4c", password = "New-Pass"))
    PushQueues.enqueue(State.providerId, MonitorServerEvent(vc.t(105, "uuid-j4c")))
    try {
      val failure = await() { case NotifyVcCollectionMsg(TimeHostnameMsg(_, "127.0.0.54", msg)) => msg }
      assertTrue(failure, failure.contains("incorrect user name or password"))
      PushQueues.enqueue(State.providerId, MonitorServerEvent(vc.t(105, "uuid-j4c", password = "New-Pass")))
      await(60) { case ProcessChangeSets(105, sets, true) if sets.nonEmpty => }
    } finally PushQueues.enqueue(State.providerId, UnmonitorServerEvent(vc.t(105, "uuid-j4c")))
  }

  @Test def j4RecheckResumesADisabledVcenter(): Unit = {
    val vc = Vc("127.0.0.45", inventory("uuid-j4b"))
    // The row is deactivated and marked under disabled.vc.id.<id>, the state a disabled vc is left
    // in.
    val row = transaction(this.row(vc, "uuid-j4b").activate(false))
    KeyValueStore.save(s"disabled.vc.id.${row.id}", row.id)
    // the recheck runs when an EventMonitors actor starts (then every disabledProductsThreadTimeInHours)
    Await.result(Collector.eventMonitors.ask(umHealthPing("up"))(10.seconds), 10.seconds)
    val bean = new ObjectName("com.vmware.cloud.usgmtr.collect.vc:type=EventMonitors")
    // The ping is awaited first so Collector.eventMonitors has started before its bean is
    // unregistered; unregisterMBean throws when the name is not registered.
    ManagementFactory.getPlatformMBeanServer.unregisterMBean(bean)
    val system = ActorSystem("recheck")
    val monitors = system.actorOf(Props[EventMonitors])
    try {
      // The recheck must resume the vc: SaveLicenses from its monitor, the row active again, the
      // disabled key emptied and the server back in State.vcServers.
      await() { case SaveLicenses(id, _, false) if id == row.id => }
      assertTrue(transaction(UmSchema.vcServers.lookup(row.id).get.active))
      assertEquals("", KeyValueStore.getValue(s"disabled.vc.id.${row.id}", ""))
      assertEquals(Some(row.id), State.vcServers.get(vc.host).map(_.id))
    } finally {
      // StopAll ends the second actor's monitors, StopMonitoring for the resumed row also goes to
      // Collector.eventMonitors, and the extra ActorSystem is shut down.
      monitors ! StopAll
      Collector.eventMonitors ! StopMonitoring(VcServerT(row))
      system.shutdown()
    }
  }

  @Test def j5LoginTestAsksToAcceptTheCertificateThenReportsTheVcenter(): Unit = {
    // trust = false leaves the certificate unaccepted, so the first save answers with
    // CertificateToAccept; saving that cert lets the same save reach the login test, and a wrong
    // password then gives an Error notice naming the host.
    val vc = Vc("127.0.0.46", inventory("uuid-j5"), trust = false)
    def save(password: String) = StartSaveVcEvent(vc.host, vc.port, User, password, true, None, None, false, "", 0)
    Collector.collectorSaver ! save(Password)
    val cert = await() { case CertificateToAccept(_, ServerType.vcServers, "127.0.0.46", port, c, _, _) if port == vc.port => c }

    Collector.collectorSaver ! SaveCertificate(ServerType.vcServers, vc.host, vc.port, None, cert, None)
    Collector.collectorSaver ! save(Password)
    assertEquals(VcServerObservedDetails("uuid-j5", "VMware vCenter Server 6.7.0", "6.7.0", VcEnvironment.Alone),
      await() { case NotifyVcLoginTestResult(_, VcLoginTestResult("127.0.0.46", details)) => details })

    Collector.collectorSaver ! save("wrong")
    val error = await() { case Notice(_, text, UmMessageType.Error, _) if text.contains("127.0.0.46") => text }
    assertTrue(error, error.contains("incorrect user name or password"))
  }

  @Test def j13SrmProtectedVmsOfBothSites(): Unit = {
    // The peer is only stored as a row, not monitored; SrmCollector learns its host through
    // State.srmPeerHostnamesByVcId.
    val peer = Vc("127.0.0.48", inventory("uuid-peer", vms = """<vm id="vm-201" name="dr-app" uuid="bios-201"/>"""))
    row(peer, "uuid-peer")
    // pg-1 pairs local vm-41 with peer vm-201 and pg-2 lists vm-201 and vm-999; the expected
    // SaveSrm holds shop-db from this vc and dr-app from the peer, in that order, and nothing for
    // vm-999.
    val vc = Vc("127.0.0.47", inventory("uuid-j13",
      """<extension key="com.vmware.vcDr" version="8.1.0" url="https://127.0.0.47:@PORT@"/>
        |<protectionGroup id="pg-1" name="Shop" state="ready"><vm ref="vm-41" peer="vm-201"/></protectionGroup>
        |<protectionGroup id="pg-2" name="Back" state="recovered"><vm ref="vm-201"/><vm ref="vm-999"/></protectionGroup>""".stripMargin))
    val server = vc.t(113, "uuid-j13")
    // the local VMs' names come from the vCenter's event monitor
    Collector.eventMonitors ! StartMonitoring(server)
    try {
      // Waits for the monitor's full inventory, so the local VM names are in State before the
      // collection starts.
      await() { case ProcessChangeSets(113, _, true) => }
      State.vcServers = Map(vc.host -> server)
      State.srmPeerHostnamesByVcId = Map(113 -> peer.host)
      SrmCollector.collectionHour = SrmCollector.EveryHour
      // Only this host's messages must be empty; the filter ignores those of other configured
      // servers.
      assertEquals(Nil, specialCollection().filter(_.host == Some(vc.host)))
      assertEquals(Seq(NameAndUuid("shop-db", "bios-41"), NameAndUuid("dr-app", "bios-201")),
        await() { case SaveSrm(vms) => vms })
    } finally Collector.eventMonitors ! StopMonitoring(server)
  }

  @Test def j15VsanUsageOfTheVsanClusters(): Unit = {
    // the vSAN collector reaches the vCenter on port 443
    val vc = Vc("127.0.0.61", inventory("uuid-j15"), fixedPort = 443)
    try {
      State.vcServers = Map(vc.host -> vc.t(115, "uuid-j15"))
      assertEquals(Nil, specialCollection().toList)
      // The expected cluster names include an empty one beside Cluster-East.
      assertEquals(Set("Cluster-East", ""), await() { case CheckDisabledVsan(115, names) => names.toSet })
      val saved = await() { case s: SaveVsan if s.vcServerId == 115 => s }
      // Used capacity is expected as the raw figure divided by 1024 twice: 805306368000 / 1024 /
      // 1024 = 768000.
      assertEquals(("Cluster-East", 805306368000L / 1024 / 1024, true, false, "VMware vSAN Advanced"),
        (saved.clusName, saved.usedCapacity, saved.deDup, saved.stretchCluster, saved.vsanLic.licenseName))
    } finally vc.server.stop()
  }

  @Test def j17PhCollectionUploadsTheVcentersData(): Unit = {
    val vc = Vc("127.0.0.49", inventory("uuid-j17"))
    var uploads = List[(String, String)]()
    // Port 0 picks a free port; the handler records each upload's query and body and answers 201
    // with response length -1, which HttpExchange takes as no body.
    val http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    http.createContext("/ph/upload", new HttpHandler {
      def handle(x: HttpExchange): Unit = {
        uploads ::= (x.getRequestURI.getQuery, new String(x.getRequestBody.readAllBytes(), UTF_8))
        x.sendResponseHeaders(201, -1)
        x.close()
      }
    })
    http.start()
    try {
      // Binding then closing a socket yields a port where nothing listens, so connecting to it is
      // refused.
      val closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.50"))
      closed.close()
      val unreachable = VcServerT(0, "", "", "", "127.0.0.50", closed.getLocalPort, User, Password, 0, None)
      new PhUmCollector(null, "usgmtr.vc", "um-1", s"http://127.0.0.1:${http.getAddress.getPort}/ph/upload")
        .runSingleCollectionAndUploadToVMware(List(vc.t(117, "uuid-j17", sso = 1), unreachable).asJava)

      // Exactly one upload is expected, holding only uuid-j17: the unreachable server adds no
      // vcenter entry.
      val List((query, body)) = uploads
      assertEquals("collectorId=usgmtr.vc&instanceId=um-1", query)
      val vcenters = (net.liftweb.json.parse(body) \ "vcenters").children
      assertEquals(List("uuid-j17"), vcenters.map(v => (v \ "instanceUuid").values))
      assertEquals(Set("VMware vSphere 6 Enterprise Plus", "VMware vSAN Advanced"),
        vcenters.flatMap(v => (v \ "licenses").children.map(l => (l \ "licenseName").values)).toSet)
      // The inventory's licence keys, which start with AAAAA-, must not reach the upload.
      assertFalse(body.contains("AAAAA-"))
    } finally http.stop(0)
  }

  /**
   * Three failures in one collection (a wrong password, a refused connection and an untrusted
   * certificate); each host must get a message carrying the matching error text.
   */
  @Test def collectionReportsBadPasswordUnreachableAndUntrustedVcenters(): Unit = {
    val badPassword = Vc("127.0.0.51", inventory("uuid-e1"))
    val untrusted = Vc("127.0.0.53", inventory("uuid-e3"), trust = false)
    val closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.52"))
    closed.close()
    State.vcServers = Seq(badPassword.t(121, "uuid-e1", password = "wrong"), untrusted.t(123, "uuid-e3"),
      VcServerT(122, "", "", "", "127.0.0.52", closed.getLocalPort, User, Password, 0, None)).map(s => s.host -> s).toMap

    // toMap keeps one message per host, and a message without a host would throw at m.host.get.
    val messages = specialCollection().map(m => m.host.get -> m.message).toMap
    assertEquals(Set("127.0.0.51", "127.0.0.52", "127.0.0.53"), messages.keySet)
    assertTrue(messages("127.0.0.51"), messages("127.0.0.51").contains("incorrect user name or password"))
    assertTrue(messages("127.0.0.52"), messages("127.0.0.52").contains("Connection refused"))
    assertTrue(messages("127.0.0.53"), messages("127.0.0.53").contains("unable to find valid certification path"))
  }
}
