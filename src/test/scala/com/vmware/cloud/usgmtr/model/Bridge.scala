package com.vmware.cloud.usgmtr.model

import java.sql.Timestamp

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Success

import akka.pattern.ask
import bootstrap.liftweb.UmActors
import org.junit.Assert.{assertEquals, assertTrue}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.collect.{AnyLicense, Collector, State, VcTesting}
import com.vmware.cloud.usgmtr.collect.mngobj.{HostProps, VmProps}
import com.vmware.cloud.usgmtr.commons.umhealth.umHealthPing
import com.vmware.cloud.usgmtr.db.DbTest
import com.vmware.cloud.usgmtr.db.TestRows.fresh
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.vim25.{ObjectUpdateKind, PropertyChangeOp, VirtualMachineConnectionState, VirtualMachinePowerState}
import com.vmware.vim25.ObjectUpdateKind.ENTER

/**
 * Shared by the bridge tests: the application's actors started on the test database (UM_DB_URL,
 * .ci/pg-start), messages handed to the internal API the way the collectors hand them, and rows
 * of vCenter Servers of their own (committed: the actors save in transactions of their own).
 */
object Bridge extends HistoryRange {
  /** A stand-in vCenter Server entered in the database before the application starts. */
  lazy val (atStart: VcTesting.Vc, atStartRow: VcServer) = {
    DbTest.ready
    CertUtil.initKeyStore()
    val uuid = "uuid-" + fresh
    val vc = VcTesting.Vc("127.0.0.81", VcTesting.inventory(uuid))
    (vc, transaction {
      deactivate(vc.host) // from an earlier run on this database
      vcServers.insert(com.vmware.cloud.usgmtr.schema.VcServer(0, uuid, "vc", "6.7.0", vc.host, vc.port,
        VcTesting.User, VcTesting.Password, 0, true, 0, None).encrypted)
    })
  }

  /** The application's actors (once: the collector's monitors cannot start again after a stop). */
  def start(): Unit = {
    atStart
    UmActors.start()
  }

  /**
   * Leaves the collector as the tests of the collectors expect it: no server in its state (the
   * application's configuration and the servers saved here), and monitoring nothing.
   */
  def release(): Unit = {
    State.vcServers.values.foreach(s => PushQueues.enqueue(State.providerId, UnmonitorServerEvent(s)))
    PushQueues.enqueue(State.providerId, ServersChangeEvent(Seq(State.vcacServers, State.vcdServers, State.vcopsServers,
      State.nsxServers, State.vcavServers, State.desktoneServers).flatMap(_.values), delete = true))
    eventually(10)(Seq(State.vcServers, State.vcacServers, State.vcdServers, State.vcopsServers, State.nsxServers,
      State.vcavServers, State.desktoneServers).forall(_.isEmpty))
    Collector.opInternalApi = None
    atStart.server.stop()
  }

  /** Hands m to the internal API as the collectors do (Collector.send) and waits until it is handled. */
  def send(m: AnyRef): Unit = {
    Collector.send(m)
    Await.result(UmActors.internalApi.ask(umHealthPing("sent"))(60.seconds), 60.seconds)
  }

  /** Sends the change sets as the inventory monitor does (Collector.sendAndWait); the answer. */
  def changes(vcServerId: Int, full: Boolean, sets: ChangeSet*): Any =
    Collector.sendAndWait(ProcessChangeSets(vcServerId, sets, full), 60000)

  /** An entry not metered, so the collector leaves it alone. */
  def vc(host: String = "vc-" + fresh, uuid: String = "uuid-" + fresh): VcServer = transaction {
    vcServers.insert(com.vmware.cloud.usgmtr.schema.VcServer(0, uuid, "vc", "6.7.0", host, 443, "u", "p", 0, false, 0, None).encrypted)
  }

  def deactivate(host: String): Unit = transaction(update(vcServers)(s => where(s.host === host) set (s.active := false)))

  def change(kind: ObjectUpdateKind, moType: String, moId: String, props: (String, Any)*): ChangeSet =
    ChangeSet(kind, moType, moId, props.map { case (k, v) => MoProperty(k, PropertyChangeOp.ASSIGN, Option(v.asInstanceOf[AnyRef])) })

  def host(kind: ObjectUpdateKind, moId: String, props: (String, Any)*): ChangeSet = change(kind, "HostSystem", moId, props: _*)
  def vm(kind: ObjectUpdateKind, moId: String, props: (String, Any)*): ChangeSet = change(kind, "VirtualMachine", moId, props: _*)
  def ref(moType: String, moId: String) = MoRef(moType, moId)

  def hostSet(moId: String = "host-1") = host(ENTER, moId, HostProps.Name -> s"esx-$moId", HostProps.Uuid -> s"uuid-$moId",
    HostProps.MemorySize -> 68719476736L, HostProps.FullName -> "VMware ESXi 6.7.0", HostProps.Version -> "6.7.0",
    HostProps.Parent -> ref("ClusterComputeResource", "domain-c7"))

  def vmSet(moId: String, props: (String, Any)*) = vm(ENTER, moId, Seq(VmProps.Name -> s"name-$moId",
    VmProps.Uuid -> s"bios-$moId", VmProps.InstanceUuid -> s"inst-$moId", VmProps.Host -> ref("HostSystem", "host-1"),
    VmProps.Parent -> ref("Folder", "group-v3"), VmProps.PowerState -> VirtualMachinePowerState.POWERED_ON,
    VmProps.ConnectionState -> VirtualMachineConnectionState.CONNECTED, VmProps.MemorySizeMb -> 4096,
    VmProps.MemoryReservation -> 0, VmProps.NumCpu -> 2, VmProps.Template -> false) ++ props: _*)

  def license(vc: VcServer, hostMoId: String, name: String, key: String) =
    AnyLicense(vc.id, "VMware ESX Server", "6.0", s"${vc.instanceUuid}:$hostMoId", s"esx-$hostMoId", name, key)

  /** A vCenter Server (a row of its own) whose full inventory has host-1 (licensed), and the given VMs on it. */
  def inventory(vms: ChangeSet*): VcServer = {
    val vc = Bridge.vc()
    send(SaveLicenses(vc.id, Seq(license(vc, "host-1", "VMware vSphere 6 Enterprise Plus", "key-" + fresh)), updateHosts = false))
    assertEquals(Success("saved"), changes(vc.id, true, Seq(
      change(ENTER, "Datacenter", "datacenter-2", "name" -> "DC", "parent" -> ref("Folder", "group-d1")),
      change(ENTER, "Folder", "group-h4", "name" -> "host", "parent" -> ref("Datacenter", "datacenter-2")),
      change(ENTER, "Folder", "group-v3", "name" -> "vm", "parent" -> ref("Datacenter", "datacenter-2")),
      change(ENTER, "ClusterComputeResource", "domain-c7", "name" -> "Cluster", "parent" -> ref("Folder", "group-h4")),
      hostSet()) ++ vms: _*))
    vc
  }

  def hostOf(vc: VcServer, moId: String): Host = transaction(hosts.where(h => h.vcServerId === vc.id and h.moId === moId).single)
  def vmOf(vc: VcServer, moId: String): Vm = transaction(vms.where(v => v.vcServerId === vc.id and v.moId === moId).single)

  def vmHistory(vmId: Int): List[VmHistory] = transaction(from(vmHistories)(h => where(h.vmId === vmId) select h orderBy h.time).toList)
  def hostHistory(hostId: Int): List[HostHistory] = transaction(from(hostHistories)(h => where(h.hostId === hostId) select h orderBy h.time).toList)

  def isOpen(t: Timestamp): Boolean = t == FarFuture

  /** Waits up to secs for cond (what the collector does runs on threads of its own). */
  def eventually(secs: Int)(cond: => Boolean): Unit = {
    val end = System.currentTimeMillis + secs * 1000L
    while (!cond && System.currentTimeMillis < end) Thread.sleep(200)
    assertTrue(s"not within $secs s", cond)
  }
}
