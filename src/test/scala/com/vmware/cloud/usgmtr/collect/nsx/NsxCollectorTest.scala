package com.vmware.cloud.usgmtr.collect.nsx

import org.junit.Assert._
import org.junit.{After, Before, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.apimsg.{CleanNsxState, NsxServerT, SaveNsx, StopMeterNSX}
import com.vmware.cloud.usgmtr.collect.{CollectionMsgQueue, State}
import com.vmware.cloud.usgmtr.collect.StandIns._
import com.vmware.cloud.usgmtr.collect.VcTesting.{await, ready}
import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.schema.{KeyValueStore, NsxServer, UmSchema, VcServer, Vm}
import com.vmware.cloud.usgmtr.util.InitParams

/**
 * J14 against the stand-in NSX Manager (products.xml, section nsx) and the stand-in vCenter on
 * vc-nsx.xml, whose VMs the inventory collection has stored.
 */
class NsxCollectorTest {
  private val messages = CollectionMsgQueue()
  private val vcenter = standInVcenter("vc-nsx.xml")
  private val vc = storedVc(VcServer(0, "5e1f3c2a-0000-4000-8000-000000000001", "vc-nsx", "6.7.0", vcenter.host,
    vcenter.port, "vc-meter@vsphere.local", "Vc-Pass-5", 0, true, 0, None))
  /**
   * Naming vc.host as this row's vCenter ties the NSX server to the vCenter row above.
   */
  private val nsx = NsxServerT(stored(NsxServer(0, true, host("nsx"), 443, "nsx-meter", "nsx-pw-2", vc.host, TimeUtil.tsNow)))
  /**
   * Key of the failed-collection count for this server; it is absent while no failure is counted.
   */
  private val failures = s"failures.count.nsx.${nsx.id}"

  @Before def configuration(): Unit = {
    ready
    // Each tuple is mo id, name and IP. The row gets ids prefixed bios- and inst- and belongs to
    // vc.id.
    transaction(for ((moId, name, ip) <- Seq(("vm-501", "web-a", "10.2.0.5"), ("vm-502", "db-a", "10.1.1.7"),
      ("vm-503", "sam-a", "10.3.0.3"), ("vm-504", "plain-a", "10.3.0.4"), ("vm-505", "glob-a", "10.4.0.5"),
      ("vm-506", "jump-a", "10.5.0.6"), ("vm-507", "idle-a", "10.6.0.7"), ("vm-508", "ls-a", "10.7.0.8")))
      UmSchema.vms.insert(Vm(0, "bios-" + moId, "inst-" + moId, moId, vc.id, name, None, Some(ip), None, None, 0)))
    onlyServers(vc, nsx)
  }

  @After def stop(): Unit = {
    vcenter.server.stop()
    onlyServers()
  }

  @Test def theHourlyCollectionFindsTheLicenceEachVmNeeds(): Unit = {
    NsxCollector.collect(State.nsxServers.values, messages)
    // SaveNsx must carry exactly these nsx and vc values. CleanNsxState must hold exactly the set
    // with vc.id.
    assertEquals(SaveNsx(nsx, vc), await() { case s @ SaveNsx(n, _) if n.id == nsx.id => s })
    assertEquals(Set(vc.id), await() { case CleanNsxState(ids) if ids(vc.id) => ids })
    import NsxTopology._
    // getLicenseForVM returns an Option. The .get makes a VM without a level fail the test instead
    // of comparing as None.
    assertEquals(Map(
      "vm-501" -> LICENSE_LEVEL_ADVANCED, // its switch's edge routes with ECMP
      "vm-502" -> LICENSE_LEVEL_ADVANCED, // firewall rule, by IP set
      "vm-503" -> LICENSE_LEVEL_ADVANCED, // activity monitoring
      "vm-504" -> LICENSE_LEVEL_ADVANCED, // firewall rule, by security group
      "vm-505" -> LICENSE_LEVEL_ENTERPRISE, // universal switch
      "vm-506" -> LICENSE_LEVEL_NONE, // excluded from the firewall
      "vm-507" -> LICENSE_LEVEL_NONE, // only in a disabled rule
      "vm-508" -> LICENSE_LEVEL_BASE, // a switch no edge serves
      "vm-599" -> LICENSE_LEVEL_NONE), // the edge itself
      (501 to 508).map("vm-" + _).:+("vm-599").map(vm => vm -> NsxFeatureManager.getLicenseForVM(vm, vc.id).get).toMap)
    // A successful run queues nothing and leaves no failure count.
    assertEquals(Nil, messages.toList)
    assertNull(KeyValueStore.getValue(failures))
  }

  @Test def failuresAreCountedAndAtTheLimitTheServerIsNoLongerMetered(): Unit = {
    val wrong = nsx.copy(password = "wrong")
    onlyServers(vc, wrong)
    NsxCollector.collect(State.nsxServers.values, messages)
    // A single failed collect stores the count as the string 1.
    assertEquals("1", KeyValueStore.getValue(failures))
    // This sets the count straight to the limit, so the next failing collect is the one that stops
    // metering.
    KeyValueStore.save(failures, InitParams.disableProductPeriodInHours)
    NsxCollector.collect(State.nsxServers.values, messages)
    assertEquals(nsx.host, await() { case StopMeterNSX(n) if n.id == nsx.id => n.host })
    assertEquals(Map(), State.nsxServers)
    // Stopping records the server's id under disabled.nsx.id.<id> and removes the counter key.
    assertEquals(nsx.id.toString, KeyValueStore.getValue(s"disabled.nsx.id.${nsx.id}"))
    assertNull(KeyValueStore.getValue(failures))
    // Removes the disabled marker so it does not stay in the shared database.
    KeyValueStore.deleteValue(s"disabled.nsx.id.${nsx.id}")
  }
}
