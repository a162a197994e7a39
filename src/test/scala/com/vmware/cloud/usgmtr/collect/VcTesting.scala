package com.vmware.cloud.usgmtr.collect

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, StandardCopyOption}
import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConverters._

import akka.actor.{Actor, ActorSystem, Props}
import standin.vcenter.StandInVcenter

import com.vmware.cloud.usgmtr.apimsg.{NotifyCollectionFinished, VcServerT}
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.db.DbTest
import com.vmware.cloud.usgmtr.schema.CollectionMsg
import org.joda.time.DateTime
import org.junit.Assert.assertTrue

/**
 * Shared by the vCenter job tests: stand-in vCenters, trusted the way the meter trusts a product
 * (CertUtil.checkCert, saveCert), and a probe set as Collector.opInternalApi that keeps every
 * ApiMessage the collectors send and answers each.
 */
object VcTesting {
  val work: Path = Files.createTempDirectory("vc-jobs")

  val User = "administrator@vsphere.local"
  val Password = "Stand-in-Pass1"

  private val received = new ConcurrentLinkedQueue[AnyRef]()

  class Probe extends Actor {
    def receive = { case m: AnyRef => received.add(m); sender() ! "saved" }
  }

  lazy val ready: Unit = {
    DbTest.ready
    CertUtil.initKeyStore()
    Collector.opInternalApi = Some(ActorSystem("vc-jobs").actorOf(Props[Probe]))
  }

  /** The first message sent that pf takes (taken off the list), waiting up to secs. */
  def await[T](secs: Int = 60)(pf: PartialFunction[AnyRef, T]): T = {
    val end = System.currentTimeMillis + secs * 1000L
    while (true) {
      received.asScala.find(pf.isDefinedAt).foreach { m => received.remove(m); return pf(m) }
      if (System.currentTimeMillis > end) throw new AssertionError(s"nothing matching sent in $secs s; sent: ${received.asScala.mkString("\n")}")
      Thread.sleep(100)
    }
    throw new IllegalStateException
  }

  /** Runs a special collection (the hourly one, on demand) of what State holds; its collection messages. */
  def specialCollection(): Iterable[CollectionMsg] = {
    State.set = true
    val start = DateTime.now
    assertTrue("collector busy", Collector.startSpecialCollection(VmCollectionOptions()))
    val errors = await(120) { case NotifyCollectionFinished(s, errors) if !s.isBefore(start) => errors.toList }
    while (Collector.testIfLockedCollection()) Thread.sleep(50) // its mail goes after the notification
    errors
  }

  /** A stand-in vCenter on a loopback address; "@PORT@" in its inventory stands for its port. */
  case class Vc(host: String, xml: String, fixedPort: Int = 0, trust: Boolean = true) {
    val file: Path = work.resolve(s"$host-${System.nanoTime}.xml")
    write(xml)
    val server: StandInVcenter = StandInVcenter.start(file, host, fixedPort)
    val port: Int = server.port
    if (fixedPort == 0) write(xml)
    if (trust) CertUtil.checkCert(host, port).right.get.foreach(CertUtil.saveCert(_, host))

    /** Replaces the inventory at once (the server reads it again when it changes). */
    def write(inventory: String): Unit = {
      val tmp = Files.createTempFile(work, "inv", ".xml")
      Files.write(tmp, inventory.replace("@PORT@", (if (server == null) fixedPort else port).toString).getBytes(UTF_8))
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      Thread.sleep(300)
    }

    def t(id: Int, uuid: String, sso: Int = 0, password: String = Password): VcServerT =
      VcServerT(id, uuid, "", "", host, port, User, password, sso, None)
  }

  /** An inventory: one datacenter with a vSAN cluster (two hosts, VMs in a pool, a vApp, a template) and licences. */
  def inventory(uuid: String, more: String = "", version: String = "6.7.0", password: String = Password, vms: String = ""): String =
    s"""<vcenter user="$User" password="$password" version="$version" instanceUuid="$uuid" name="vc-$uuid">
       |  <datacenter id="datacenter-2" name="DC-East">
       |    <datastore id="datastore-11" name="vsanDatastore" type="vsan" capacity="4398046511104" freeSpace="3298534883328"/>
       |    <network id="network-13" name="VM Network"/>
       |    <folder id="group-v20" name="Web"/>
       |    <cluster id="domain-c7" name="Cluster-East" vsan="true" dedup="true" physicalUsedBytes="805306368000">
       |      <customValue key="101" value="gold"/>
       |      <host id="host-9" name="esx01.test" memorySize="137438953472"/>
       |      <host id="host-10" name="esx02.test" memorySize="137438953472"/>
       |      <resourcePool id="resgroup-30" name="Production">
       |        <vm id="vm-40" name="web-01" host="host-9" folder="group-v20" uuid="bios-40" memoryMB="4096">
       |          <nic mac="00:50:56:aa:00:01" ip="192.0.2.11" network="network-13"/>
       |        </vm>
       |        <vapp id="resgroup-v31" name="Shop" folder="group-v20">
       |          <vm id="vm-41" name="shop-db" host="host-10" uuid="bios-41"/>
       |        </vapp>
       |      </resourcePool>
       |      <vm id="vm-43" name="tmpl-linux" host="host-9" template="true" powerState="poweredOff"/>
       |      $vms
       |    </cluster>
       |    <cluster id="domain-c8" name="Cluster-Plain"><host id="host-12" name="esx04.test"/></cluster>
       |  </datacenter>
       |  <license key="AAAAA-00002" name="VMware vSphere 6 Enterprise Plus" editionKey="esx.enterprisePlus.cpuPackage" costUnit="cpuPackage" total="8">
       |    <assignment entity="host-9" productName="VMware ESX Server" productVersion="6.0"/>
       |    <assignment entity="host-10" productName="VMware ESX Server" productVersion="6.0"/>
       |  </license>
       |  <license key="AAAAA-00003" name="VMware vSAN Advanced" editionKey="vsan.advanced" costUnit="cpuPackage" total="4">
       |    <assignment entity="domain-c7" productName="VMware VSAN" productVersion="6.0"/>
       |  </license>
       |  $more
       |</vcenter>""".stripMargin
}
