/*
 * Drives the Bridge through its message API on the test database and checks the rows each message
 * leaves behind. Most tests build a vCenter inventory with the Bridge helpers, send collector
 * messages with changes or send, then read Vm, Host and history rows back inside squeryl
 * transactions. A history row is open while its nextTime is open; a billed change closes it at the
 * instant the next row starts, so rows of one object chain without gaps. All tests share one
 * started Bridge and one database, so each makes its keys unique with fresh and reads only its own
 * rows. Work done off the test thread, such as inventory items, collector state and whole
 * collections, is awaited with eventually.
 */
package com.vmware.cloud.usgmtr.model

import java.net.URL

import scala.collection.mutable.{ArrayBuffer, ListBuffer}
import scala.util.{Failure, Success}

import bootstrap.liftweb.UmActors
import net.liftweb.actor.LiftActor
import net.liftweb.http.AddAListener
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.collect.{AnyLicense, SchemaMigrationVcData, State}
import com.vmware.cloud.usgmtr.collect.VcTesting.{Password, User, Vc, inventory => vcInventory}
import com.vmware.cloud.usgmtr.collect.desktone.{DaasTenantUsage, DaasUsage}
import com.vmware.cloud.usgmtr.collect.mngobj.VmProps
import com.vmware.cloud.usgmtr.collect.srm.NameAndUuid
import com.vmware.cloud.usgmtr.collect.vc.ExtensionInfo
import com.vmware.cloud.usgmtr.comet.ManageCometDispatcher
import com.vmware.cloud.usgmtr.commons.{ServerType, TimeUtil}
import com.vmware.cloud.usgmtr.db.TestRows.fresh
import com.vmware.cloud.usgmtr.model.Bridge._
import com.vmware.cloud.usgmtr.model.VcenterSaver.Messages.{AcceptAllCerts, StartSave}
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.schema.{CollectionMsg, CollectionSettings, ConnectionState, DesktoneServer, LicenseCategory, NsxServer,
  InventoryNodeType, PowerState, VcdServer, VmLatest}
import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.vim25.ObjectUpdateKind.{LEAVE, MODIFY}
import com.vmware.vim25.VirtualMachinePowerState

/**
 * JUnit calls start once before the class's tests and release once after them. Every test
 * therefore shares one running Bridge and whatever rows earlier tests left, which is why hosts and
 * keys are made unique per test.
 */
object BridgeTest {
  @BeforeClass def start(): Unit = Bridge.start()
  @AfterClass def release(): Unit = Bridge.release()
}

/**
 * The collector/database bridge on the test database (UM_DB_URL, .ci/pg-start), through the
 * internal API as the collectors reach it: the history rules of ChangeSetProcessor, each family of
 * the collectors' messages, the savers and deleters, and the vCenter Server jobs end to end against
 * stand-in vCenter Servers (stubs/).
 */
class BridgeTest {
  // --- the history rules of ChangeSetProcessor (ProcessChangeSets, SaveLicenses)

  @Test def enteringHostsAndVmsGetTheirRowsOpenHistoryAndInventory(): Unit = {
    // Three VMs in one inventory: vm-1 carries a guest host name, vm-2 a fault tolerance role of 2
    // and vm-3 the template flag, so each takes a different path through the saver.
    val vc = inventory(vmSet("vm-1", VmProps.GuestHostName -> "web.test"), vmSet("vm-2", VmProps.FtRole -> 2),
      vmSet("vm-3", VmProps.Template -> true))

    val h = hostOf(vc, "host-1")
    assertEquals("uuid-host-1", h.uuid)
    // The Seq pattern fails the test unless the new host has exactly one history row.
    val Seq(hh) = hostHistory(h.id)
    assertTrue(isOpen(hh.nextTime))
    assertEquals(("esx-host-1", "6.7.0", 68719476736L), (hh.name, hh.version, hh.memSize))
    // The host history points at its licence through licenseId; the Enterprise Plus licence puts
    // the host in the vspp category.
    val l = transaction(licenses.lookup(hh.licenseId).get)
    assertEquals(("VMware vSphere 6 Enterprise Plus", LicenseCategory.vsppId), (l.name, hh.licenseCategoryId))

    val vm1 = vmOf(vc, "vm-1")
    assertEquals(("name-vm-1", "bios-vm-1", "inst-vm-1", Some("web.test"), None),
      (vm1.vcName, vm1.biosUuid, vm1.instanceUuid, vm1.guestHostName, vm1.reportExclusionReason))
    val Seq(vh) = vmHistory(vm1.id)
    assertEquals((h.id, PowerState.On, ConnectionState.Connected, 4096L, 2, true),
      (vh.hostId, vh.powerState, vh.connState, vh.vmMemSize, vh.cpuCount, isOpen(vh.nextTime)))
    // VmLatest names the current history of each VM; after entry it must name only the open row
    // vh.
    assertEquals(List(vh.id), transaction(VmLatest.all.where(_.vm.id === vm1.id).map(_.vmHistory.id).toList))

    assertEquals(Some(1), vmOf(vc, "vm-2").reportExclusionReason) // a fault tolerance secondary
    assertEquals(0L, transaction(vms.where(v => v.vcServerId === vc.id and v.moId === "vm-3").Count.toLong)) // a template
    // The inventory is written later than the rows, so the test polls. vm-3 appears here although,
    // as a template, it got no Vm row.
    eventually(10)(transaction(inventoryItems.where(i => i.vcServerId === vc.id).map(i => i.moId -> i.name).toSet) ==
      Set("" -> vc.host, "datacenter-2" -> "DC", "group-h4" -> "host", "group-v3" -> "vm", "domain-c7" -> "Cluster",
        "host-1" -> "esx-host-1", "vm-1" -> "name-vm-1", "vm-2" -> "name-vm-2", "vm-3" -> "name-vm-3"))
  }

  @Test def aChangeOfABilledPropertyOpensANewHistoryRowAndOthersDoNot(): Unit = {
    val vc = inventory(vmSet("vm-1"))
    val vmId = vmOf(vc, "vm-1").id
    // A guest host name change rewrites the Vm row in place, so the history count stays at one.
    changes(vc.id, false, vm(MODIFY, "vm-1", VmProps.GuestHostName -> "renamed.test"))
    assertEquals(Some("renamed.test"), vmOf(vc, "vm-1").guestHostName)
    assertEquals(1, vmHistory(vmId).size)

    // Memory and CPU are billed. The change closes the first row and opens a second whose start
    // equals the old row's end.
    changes(vc.id, false, vm(MODIFY, "vm-1", VmProps.MemorySizeMb -> 8192, VmProps.NumCpu -> 4))
    val List(before, after) = vmHistory(vmId)
    assertEquals(after.time, before.nextTime)
    assertEquals(((4096L, 2), (8192L, 4)), ((before.vmMemSize, before.cpuCount), (after.vmMemSize, after.cpuCount)))
    assertTrue(isOpen(after.nextTime))

    // the power state too
    changes(vc.id, false, vm(MODIFY, "vm-1", VmProps.PowerState -> VirtualMachinePowerState.SUSPENDED))
    changes(vc.id, false, vm(MODIFY, "vm-1", VmProps.PowerState -> VirtualMachinePowerState.POWERED_OFF))
    // Four rows in all: the entry, the memory change, SUSPENDED and POWERED_OFF. Each power change
    // opens its own row.
    assertEquals(List(PowerState.On, PowerState.On, PowerState.Suspended, PowerState.Off), vmHistory(vmId).map(_.powerState))
  }

  @Test def leavingClosesTheOpenRows(): Unit = {
    val vc = inventory(vmSet("vm-1"))
    // One batch removes both the VM and its host, and their open rows are closed at the same
    // instant.
    changes(vc.id, false, vm(LEAVE, "vm-1"), host(LEAVE, "host-1"))
    val Seq(vh) = vmHistory(vmOf(vc, "vm-1").id)
    val Seq(hh) = hostHistory(hostOf(vc, "host-1").id)
    assertFalse(isOpen(vh.nextTime))
    assertEquals(vh.nextTime, hh.nextTime)
  }

  @Test def aFullInventoryClosesTheRowsOfWhatItNoLongerHolds(): Unit = {
    val vc = inventory(vmSet("vm-1"), vmSet("vm-2"))
    // The true flag makes this batch the whole inventory. vm-1, missing from it, is closed, while
    // vm-2, unchanged, keeps its single row.
    changes(vc.id, true, hostSet(), vmSet("vm-2"))
    assertFalse(isOpen(vmHistory(vmOf(vc, "vm-1").id).last.nextTime))
    assertEquals(1, vmHistory(vmOf(vc, "vm-2").id).size)
  }

  @Test def aHostLicenceChangeOpensANewHostHistoryRowInItsCategory(): Unit = {
    val vc = inventory()
    val hostId = hostOf(vc, "host-1").id
    // Each licence gets a new key from fresh so that licences saved by earlier tests don't match
    // it.
    send(SaveLicenses(vc.id, Seq(license(vc, "host-1", "VMware vSphere 6 Desktop", "key-" + fresh)), updateHosts = false))
    assertEquals(1, hostHistory(hostId).size) // the hourly collection (updateHosts) changes hosts, not the monitor

    // With updateHosts the licence change reaches the host: the old row closes where the new one
    // starts. The Desktop licence moves the host from the vspp to the perpetual category.
    send(SaveLicenses(vc.id, Seq(license(vc, "host-1", "VMware vSphere 6 Desktop", "key-" + fresh)), updateHosts = true))
    val List(before, after) = hostHistory(hostId)
    assertEquals(after.time, before.nextTime)
    assertEquals((LicenseCategory.vsppId, LicenseCategory.perpetualId), (before.licenseCategoryId, after.licenseCategoryId))
    assertEquals("VMware vSphere 6 Desktop", transaction(licenses.lookup(after.licenseId).get.name))
  }

  @Test def aBatchThatCannotBeSavedIsAnsweredWithAFailure(): Unit = {
    val vc = inventory(vmSet("vm-1"))
    // A string where a number is due makes the whole batch fail, and changes returns the Failure
    // rather than throwing. The next valid batch for the same VM still saves.
    assertTrue(changes(vc.id, false, vm(MODIFY, "vm-1", VmProps.MemorySizeMb -> "much")).isInstanceOf[Failure[_]])
    assertEquals(Success("saved"), changes(vc.id, false, vm(MODIFY, "vm-1", VmProps.MemorySizeMb -> 2048)))
    assertEquals(2048L, vmHistory(vmOf(vc, "vm-1").id).last.vmMemSize)
  }

  // --- the other messages, the savers and deleters

  private def now = TimeUtil.tsNow

  @Test def collectionsAndTheMessagesOfFailingVcenterMonitors(): Unit = {
    // The collection is found by its start, thirty minutes back, so the converted timestamp must
    // match exactly.
    val start = DateTime.now.minusMinutes(30)
    send(NotifyCollectionFinished(start, Seq(CollectionMsg(0, 0, Some(now), Some(ServerType.vcdServers.id), Some("vcd.test"), "unreachable"))))
    val c = transaction(collections.where(_.start === TimeUtil.toTs(start)).single)
    assertEquals(List(Some("vcd.test") -> "unreachable"), transaction(collectionMsgs.where(_.collectionId === c.id).map(m => m.host -> m.message).toList))

    val host = "vc-" + fresh
    // Sorting by occurs fixes the order of the rows: the new message row has 1, the repeated one
    // 2.
    def msgs = transaction(vcCollectionMsgs.where(_.host === host).map(m => m.message -> m.occurs).toList.sortBy(_._2))
    // Two identical failures of one host share one row, whose occurs count goes to 2.
    send(NotifyVcCollectionMsg(TimeHostnameMsg(DateTime.now, host, "refused")))
    send(NotifyVcCollectionMsg(TimeHostnameMsg(DateTime.now, host, "refused")))
    assertEquals(List("refused" -> 2), msgs)
    send(RemoveVcFromInerrorQueue(host)) // it reconnected: a new failure is a new message
    send(NotifyVcCollectionMsg(TimeHostnameMsg(DateTime.now, host, "refused")))
    assertEquals(List("refused" -> 1, "refused" -> 2), msgs)
  }

  @Test def vcloudDirectorLinksItsVcentersAndKeepsItsVdcsAndDisasterRecovery(): Unit = {
    val vc = inventory()
    // encryptAndSave stores the server with its password encrypted; the test only needs the saved
    // row's id and host.
    val vcd = transaction(VcdServer(0, "9.1", "", "vcd-" + fresh, 443, "admin", "pw").encryptAndSave())
    // The vCenter is named in upper case, so linking the vCenter to vcd must match host names
    // regardless of case.
    send(SaveVcd(vcd.id, "SERIAL-1", Seq(VcdVdcInfo("acme", "org-1", "gold", "vdc-1", 2, 3)), vcdReachable = true, Seq(vc.host.toUpperCase)))
    send(SaveDR(vcd.id, Seq(VcdDRInfo("acme", "org-1", vcd.host, vcd.id, 4))))
    transaction {
      assertEquals("SERIAL-1", vcdServers.lookup(vcd.id).get.serialNumber)
      assertEquals(List(("acme", "gold", 2, 3)), vcdVdcInfos.where(_.vcdServerId === vcd.id).map(i => (i.orgName, i.vdcName, i.numVapps, i.numVms)).toList)
      assertEquals(List("acme" -> 4), vcdDr.where(_.vcdId === vcd.id).map(d => d.orgName -> d.numVms).toList)
      assertEquals(vcd.id, vcServers.lookup(vc.id).get.vcdServerId)
    }
    val hostId = hostOf(vc, "host-1").id
    // Linking to vCloud Director closes the host's first row and opens one with vcd true.
    assertEquals(List(false, true), hostHistory(hostId).map(_.vcd))

    send(SaveVcd(vcd.id, "none", Nil, vcdReachable = false, Nil)) // the collector gave it up
    // The unreachable server unlinks its vCenters, setting vcdServerId back to 0. It also opens a
    // host row with vcd false and puts its host into VcdNotReachable.
    assertEquals(List(false, true, false), hostHistory(hostId).map(_.vcd))
    assertEquals(0, transaction(vcServers.lookup(vc.id).get.vcdServerId))
    assertTrue(Vcd.VcdNotReachable.exists(_._1 == vcd.host))
  }

  @Test def nsxLicencesEndWithTheirManager(): Unit = {
    val vc = inventory(vmSet("vm-1"))
    val vmId = vmOf(vc, "vm-1").id
    transaction {
      // The NSX licence value 2 is written straight into the Vm row and its history, since no NSX
      // collection runs here.
      update(vms)(v => where(v.id === vmId) set (v.nsxUsageLicense := 2))
      update(vmHistories)(h => where(h.vmId === vmId) set (h.nsxUsageLicense := 2))
    }
    val nsx = transaction(nsxServers.insert(NsxServer(0, true, "nsx-" + fresh, 443, "admin", "pw", vc.host, now).encrypted))
    // While an active NSX manager names the vCenter's host, cleaning the NSX state leaves the
    // licence as it is.
    send(CleanNsxState(Set(vc.id)))
    assertEquals(List(2), vmHistory(vmId).map(_.nsxUsageLicense))

    // Stopping the manager closes the history with licence 2, opens one with 0, clears the Vm row
    // and marks the manager inactive.
    send(StopMeterNSX(NsxServerT(nsx)))
    assertEquals(List(2, 0), vmHistory(vmId).map(_.nsxUsageLicense))
    assertEquals(0, vmOf(vc, "vm-1").nsxUsageLicense)
    assertFalse(transaction(nsxServers.lookup(nsx.id).get.active))
  }

  @Test def srmProtectedVmsAreCountedOncePerMonth(): Unit = {
    val uuid = "bios-" + fresh
    // The uuid appears twice in the first batch and again in the second, yet only one row per name
    // and month results.
    send(SaveSrm(Seq(NameAndUuid("app", uuid), NameAndUuid("app", uuid))))
    send(SaveSrm(Seq(NameAndUuid("app", uuid))))
    val today = DateTime.now
    assertEquals(List(("app", today.getYear, today.getMonthOfYear)),
      transaction(protectedUuidMonths.where(_.biosUuid === uuid).map(p => (p.name, p.year, p.month)).toList))
  }

  @Test def horizonDaasKeepsTheMonthsHighestQuotasInAllAndPerTenant(): Unit = {
    val daas = transaction(DesktoneServer(0, "daas-" + fresh, "admin", "pw", 0).encryptAndSave())
    send(SaveDaas(daas.id, DaasUsage(7, 5, Seq(DaasTenantUsage("tenant-a", 3, 5), DaasTenantUsage("tenant-b", 4, 0)))))
    send(SaveDaas(daas.id, DaasUsage(6, 6, Seq(DaasTenantUsage("tenant-a", 2, 6)))))
    // Each value keeps the month's highest. Overall: max(7,6)=7 desktops and max(5,6)=6 sessions.
    // tenant-a: max(3,2)=3 and max(5,6)=6. tenant-b, absent from the second report, keeps 4 and 0.
    // The tenant None row holds the overall figures.
    assertEquals(Set((None, 7, 6), (Some("tenant-a"), 3, 6), (Some("tenant-b"), 4, 0)),
      transaction(desktoneMonths.where(_.desktoneServerId === daas.id).map(m => (m.tenant, m.desktopQuota, m.sessionQuota)).toSet))
  }

  @Test def vrealizeAutomationKeepsTheMonthsHighestVmCountAndItsEdition(): Unit = {
    // saveVra returns the saved server row, whose id keys the monthly rows and the licence name.
    val vra = GeneralSaver.saveVra(0, "vra-" + fresh, "admin", "pw", "cafe.test", "", ServerType.vcacServers)
    send(SaveVcac(vra.id, 5, "vra-enterprise"))
    // A lower count of 3 later in the month leaves the maximum of 5 in place.
    send(SaveVcac(vra.id, 3, "vra-enterprise"))
    transaction {
      assertEquals(List(5), vcacMonths.where(_.vcacServerId === vra.id).map(_.maxValue).toList)
      assertEquals("vra-enterprise", vcacLicenseNames.lookup(vcacServers.lookup(vra.id).get.licenseNameId).get.name)
    }
  }

  @Test def operationsServersRecordTheVmsTheyMonitor(): Unit = {
    val vc = inventory(vmSet("vm-1"), vmSet("vm-2"))
    val opsHost = "vrops-" + fresh
    // The host of the extension URL becomes a new operations server, which is linked to the
    // vCenter in vcVcops.
    send(SaveVcopsForVc(vc.id, Some(ExtensionInfo(vc.id, "com.vmware.vcops", "6.7.0", new URL(s"https://$opsHost/vcops-vsphere/"), None, None))))
    val ops = transaction(vcopsServers.where(_.host === opsHost).single)
    assertEquals(List(ops.id.toLong), transaction(vcVcops.where(_.vcServerId === vc.id.toLong).map(_.vcopsServerId).toList))

    // Only vm-1 is reported as monitored, with the Advanced edition. The map records 5 VMs for a
    // vCenter uuid the database does not know.
    send(SaveVrops(ops.id, "Advanced", Seq(VcMo(vc.id, "vm-1")), Some(Map("uuid-other" -> 5))))
    send(UpdateVropsInfo(ops.id, "6.7.1", "123", "VROPS-KEY"))
    val (vm1, vm2) = (vmOf(vc, "vm-1").id, vmOf(vc, "vm-2").id)
    def collected = transaction(vcopsVmCollections.where(_.vmId in Seq(vm1, vm2)).map(c => c.vmId -> VcopsLicenseNames.nameForId(c.vcopsLicenseNameId)).toList)
    assertEquals(List(vm1 -> "Advanced"), collected)
    // vm-1 gets a new history row with vrops true, while vm-2, not reported, keeps its single row.
    assertEquals((List(false, true), List(false)), (vmHistory(vm1).map(_.vrops), vmHistory(vm2).map(_.vrops)))
    transaction {
      assertEquals(List("uuid-other" -> 5), unManagedVcVrops.where(_.vropsServerId === ops.id).map(u => u.vcUuid -> u.vmCount).toList)
      assertEquals("6.7.1", vcopsServers.lookup(ops.id).get.version)
      // The key saved by UpdateVropsInfo is read back through VcCache for this host and id.
      assertEquals(Some("VROPS-KEY"), VcCache.getVcopsVropsKey(opsHost, ops.id, 6))
    }

    send(SaveVcops(vc.id, "vCenter Operations Standard", Seq("name-vm-2"))) // a vCenter Operations 5 server: by VM name
    assertEquals(Set(vm1 -> "Advanced", vm2 -> "vCenter Operations Standard"), collected.toSet)
    // After only vm-2 is named, vm-2 opens a row with vrops true and vm-1 one with false. vm-1's
    // earlier collection record still remains.
    assertEquals((List(false, true, false), List(false, true)), (vmHistory(vm1).map(_.vrops), vmHistory(vm2).map(_.vrops)))

    send(SaveVrops(ops.id, "invalid", Nil)) // the collector stopped metering it
    // An invalid licence name puts the server's host into hostNotReachable.
    assertTrue(VcOpsServer.hostNotReachable.exists(_._1 == opsHost))
  }

  @Test def vsanUseIsKeptPerClusterWithTheFeaturesItsVmsUse(): Unit = {
    val vc = inventory(vmSet("vm-1"))
    // The inventory is written later than the rows, so the test waits until host-1 is there before
    // sending the vSAN messages.
    eventually(10)(transaction(inventoryItems.where(i => i.vcServerId === vc.id and i.moId === "host-1").nonEmpty))
    send(SaveStorageFeatureStatus(vc.host, Array(ArrayBuffer("vm-1"), ArrayBuffer[String]())))
    val license = AnyLicense(vc.id, "VMware VSAN", "6.0", "domain-c7", "Cluster", "VMware vSAN Advanced", "vsan-" + fresh)
    send(SaveVsan(vc.id, "Cluster", 2048, license, deDup = true, stretchCluster = false, now))
    // Sending the same report twice leaves one history row, since equal values don't open another.
    send(SaveVsan(vc.id, "Cluster", 2048, license, deDup = true, stretchCluster = false, now))
    val cluster = transaction(clusters.where(c => c.vcServerId === vc.id and c.clusName === "Cluster").single)
    def history = transaction(clusterVsanHistories.where(_.clusterId === cluster.id).toList)
    // The tuple reads: used MB, deduplication, erasure coding, IOPS limit, stretched cluster, and
    // whether the row is still open.
    assertEquals(List((2048L, true, true, false, false, true)),
      history.map(h => (h.usedTotalMb, h.deDupEnabled, h.erasureCoding, h.iopsLimitUsed, h.stretchedClusterEnabled, isOpen(h.endTime))))

    send(CheckDisabledVsan(vc.id, Set(""))) // vSAN is no longer enabled on it
    // The cluster's vSAN history is closed and the cluster listed in vsanNotWorking.
    assertFalse(isOpen(history.head.endTime))
    assertTrue(Clusters.vsanNotWorking.exists(_._1 == "Cluster"))
  }

  @Test def instanceUuidsLookedUpForOldEntriesAreSaved(): Unit = {
    val vc = Bridge.vc()
    val uuid = "uuid-" + fresh
    // The data carries the instance uuid and version for the existing row; the full name stays vc.
    send(SaveVcInstanceUuids(Seq(SchemaMigrationVcData(vc.id, Some(uuid), Some("7.0.0"), None))))
    assertEquals((uuid, "7.0.0", "vc"), transaction(vcServers.lookup(vc.id).map(s => (s.instanceUuid, s.version, s.fullName)).get))
  }

  @Test def goodCredentialsSaveTheServerAndTheCollectorCollectsIt(): Unit = {
    val host = "vcd-" + fresh
    // Other(0) asks for a new row. The user name admin@System is stored as admin, and the password
    // only in encrypted form.
    send(CredentialsOk(1, ServerType.vcdServers, host, 443, Some(GeneralSaver.Other(0)), Some(TestingCredentials("admin@System", "pw")), Some(ObservedVersion("9.1"))))
    val saved = transaction(vcdServers.where(_.host === host).single)
    assertEquals(("admin", "9.1", true, "pw"), (saved.userName, saved.version, saved.active, transaction(saved.decrypted.password)))
    assertNotEquals("pw", saved.password)
    // The collector's in-memory State picks the server up on another thread, hence the poll.
    eventually(10)(State.vcdServers.get(host).map(_.password).contains("pw"))

    // Other(saved.id) updates the same row, so the host still has one row, now with version 9.5.
    send(CredentialsOk(1, ServerType.vcdServers, host, 443, Some(GeneralSaver.Other(saved.id)), Some(TestingCredentials("admin", "new")), Some(ObservedVersion("9.5"))))
    assertEquals(List("9.5"), transaction(vcdServers.where(_.host === host).map(_.version).toList))
  }

  @Test def deletingAVcenterStopsMeteringItsHostsAndVms(): Unit = {
    val vc = inventory(vmSet("vm-1"))
    // Deleting keeps the vCenter row but deactivates it, and closes the open rows of its VMs and
    // hosts.
    VcDeleter.delete(vc)
    assertFalse(transaction(vcServers.lookup(vc.id).get.active))
    assertFalse(isOpen(vmHistory(vmOf(vc, "vm-1").id).last.nextTime))
    assertFalse(isOpen(hostHistory(hostOf(vc, "host-1").id).last.nextTime))
  }

  @Test def oldDataIsDeletedAndCurrentDataKept(): Unit = {
    val vc = inventory(vmSet("vm-old"), vmSet("vm-1"))
    val (old, current) = (vmOf(vc, "vm-old").id, vmOf(vc, "vm-1").id)
    // Moving vm-old's only history four to five years back makes it old enough to delete, while
    // vm-1's stays current.
    transaction(update(vmHistories)(h => where(h.vmId === old) set (h.time := TimeUtil.toTs(DateTime.now.minusYears(5)),
      h.nextTime := TimeUtil.toTs(DateTime.now.minusYears(4)))))
    var progress = List[String]()
    // Each progress message the deleter reports is prepended to the list, which must not stay
    // empty.
    OldDataDeleter.delete(1000, msg => progress ::= msg)
    assertTrue(progress.nonEmpty)
    transaction {
      assertEquals(List(current), vms.where(_.vcServerId === vc.id).map(_.id).toList)
      // vm-old's Vm row goes along with its history, and vm-1 keeps its one history row.
      assertEquals(1L, vmHistories.where(_.vmId === current).Count.toLong)
    }
  }

  @Test def theCollectorIsConfiguredFromTheDatabaseAndItsCollectionSavesA40Snapshot(): Unit = {
    // Waits until the collector State is set and its minute after the hour equals the start minute
    // in the collection settings.
    eventually(10)(State.set && State.collectionMinuteAfterHour == transaction(CollectionSettings.fetch()).startMinute)
    val uuid = "uuid-" + fresh
    // A vCenter 4.0.0 inventory is served on its own local address. The finally block stops the
    // server whatever the outcome.
    val vc40 = Vc("127.0.0.83", vcInventory(uuid, version = "4.0.0"))
    try {
      // Deactivating the host first keeps rows left by earlier runs from matching it.
      deactivate(vc40.host)
      val row = transaction(vcServers.insert(com.vmware.cloud.usgmtr.schema.VcServer(0, uuid, "vc", "4.0.0", vc40.host,
        vc40.port, User, Password, 0, true, 0, None).encrypted))
      // The collector learns of the new server through the push queue. A special collection is
      // then started the same way.
      PushQueues.enqueue(1, ServersChangeEvent(Seq(VcServerT(transaction(row.decrypted)))))
      val before = TimeUtil.tsNow
      PushQueues.enqueue(1, StartSpecialCollectionEvent(true)) // the Developer page's button
      // A collection starting at or after before shows the run finished and was saved. The long
      // bound allows for a whole collection.
      eventually(300)(transaction(collections.where(_.start gte before).nonEmpty))

      // The VMs web-01 and shop-db and host-9's licence come from the 4.0.0 inventory.
      assertEquals(Set("web-01", "shop-db"), transaction(ChangeSetProcessor.meteredVms(row.id).map(_.vcName).toSet))
      assertEquals("VMware vSphere 6 Enterprise Plus", transaction(licenses.lookup(hostHistory(hostOf(row, "host-9").id).last.licenseId).get.name))
      eventually(10)(transaction(inventoryItems.where(i => i.vcServerId === row.id and i.moId === "domain-c7").map(_.nodeType).toList) ==
        List(InventoryNodeType.ClusterComputeResource))
    } finally vc40.server.stop()
  }

  // --- vCenter Server jobs end to end

  private def meteredVms(vcId: Int) = transaction(ChangeSetProcessor.meteredVms(vcId).map(_.vcName).toSet)

  @Test def aVcenterInTheDatabaseIsMonitoredFromTheStartAndItsInventorySaved(): Unit = {
    // atStartRow is a vCenter row present when the Bridge started, so it is monitored without any
    // message from the test.
    val vc = atStartRow
    eventually(60)(meteredVms(vc.id) == Set("web-01", "shop-db"))
    // Joins each host of this vCenter to its history rows and their licences; host-12 has the
    // Missing License entry.
    val hostLicenses = transaction(join(hosts, hostHistories, licenses)((h, hh, l) =>
      where(h.vcServerId === vc.id) select ((h.moId, l.name)) on (hh.hostId === h.id, hh.licenseId === l.id)).toSet)
    assertEquals(Set("host-9" -> "VMware vSphere 6 Enterprise Plus", "host-10" -> "VMware vSphere 6 Enterprise Plus",
      "host-12" -> "Missing License"), hostLicenses)
    eventually(10)(transaction(inventoryItems.where(i => i.vcServerId === vc.id and i.moId === "resgroup-v31").map(_.name).toList) == List("Shop"))

    // Rewriting the served inventory with web-01 powered off makes the monitor report the change.
    // vm-40, the VM expected to change, gains an Off row after its On one.
    atStart.write(vcInventory(vc.instanceUuid).replace("""name="web-01" host="host-9"""", """name="web-01" host="host-9" powerState="poweredOff""""))
    eventually(60)(vmHistory(vmOf(vc, "vm-40").id).map(_.powerState.toString) == List("On", "Off"))
  }

  @Test def aVcenterEnteredOnTheManagePageIsSavedOnceItsCertificateIsAcceptedAndThenMonitored(): Unit = {
    val pushed = ListBuffer[Any]()
    // The listener records every message the Manage page dispatcher pushes. The actor appends on
    // its own thread, so both sides lock pushed.
    ManageCometDispatcher ! AddAListener(new LiftActor { def messageHandler = { case m => pushed.synchronized(pushed += m) } })
    val uuid = "uuid-" + fresh
    // With trust false, the server's certificate is one the saver has to ask about.
    val vc = Vc("127.0.0.82", vcInventory(uuid), trust = false)
    deactivate(vc.host)
    try {
      // The saver stops at the certificate and pushes UpdateCerts naming this host and port.
      UmActors.vcenterSaver ! StartSave(StartSaveVcEvent(vc.host, vc.port, User, Password, meter = true, None, None, externalPSC = false, "", 7444))
      eventually(60)(pushed.synchronized(pushed.exists {
        case ManageCometDispatcher.UpdateCerts(certs) => certs.map(c => c.host -> c.port) == List(vc.host -> vc.port)
        case _ => false
      }))
      // Until the certificate is accepted, no active row exists for the host.
      assertTrue(transaction(vcServers.where(s => s.host === vc.host and s.active === true).isEmpty))

      // Accepting the certificates lets the saver go on. The row gets the inventory's uuid, meter
      // true and sso 1, and its password decrypts to the one entered.
      UmActors.vcenterSaver ! AcceptAllCerts
      eventually(60)(transaction(vcServers.where(s => s.host === vc.host and s.active === true).map(s => (s.instanceUuid, s.meter, s.sso)).toList) ==
        List((uuid, true, 1)))
      val saved = transaction(vcServers.where(s => s.host === vc.host and s.active === true).single)
      assertEquals(Password, saved.decrypted.password)
      eventually(60)(meteredVms(saved.id) == Set("web-01", "shop-db"))
    } finally vc.server.stop()
  }
}
