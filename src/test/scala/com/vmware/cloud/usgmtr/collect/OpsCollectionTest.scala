/*
 * Runs the vcops and vrops collectors, either through a special collection or by calling
 * Vcops.collect and Vrops.collect directly, and checks the SaveVcops, SaveVrops and
 * UpdateVropsInfo messages they send, read through VcTesting.await. Server rows are stored in the
 * test database through StandIns and put into State with onlyServers. The direct collect calls
 * take State.vcopsServers and a map from server host to the extension data a vc collection would
 * otherwise produce. vc servers started by vcenterOf are kept in `vcenters` so the @After method
 * can stop them.
 */
package com.vmware.cloud.usgmtr.collect

import java.net.URL

import org.junit.Assert._
import org.junit.{After, Before, Test}

import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.collect.StandIns._
import com.vmware.cloud.usgmtr.collect.VcTesting.{await, specialCollection}
import com.vmware.cloud.usgmtr.collect.vc.ExtensionInfo
import com.vmware.cloud.usgmtr.collect.vcops.{Vcops, VcopsFetcher}
import com.vmware.cloud.usgmtr.collect.vrops.Vrops
import com.vmware.cloud.usgmtr.model.VcMo
import com.vmware.cloud.usgmtr.schema.{KeyValueStore, VcServer}
import com.vmware.cloud.usgmtr.util.InitParams

/**
 * J11 and J12, which follow the vCenters' licences and extensions in the hourly collection: a
 * special collection against a stand-in vCenter whose vCOps extension names the stand-in vCenter
 * Operations 5 (vc-vcops.xml) or vRealize Operations (vc-nsx.xml) of products.xml.
 */
class OpsCollectionTest {
  /**
   * JUnit makes a new test instance for each method, so this queue holds only the messages of the
   * current test's collect calls.
   */
  private val messages = CollectionMsgQueue()
  private var vcenters = List[VcTesting.Vc]()

  private def vcenterOf(inventory: String, uuid: String, password: String) = {
    val stand = standInVcenter(inventory)
    vcenters ::= stand
    storedVc(VcServer(0, uuid, inventory, "6.7.0", stand.host, stand.port, "vc-meter@vsphere.local", password, 0, true, 0, None))
  }

  private lazy val vrops = vropsAt(host("vrops"), "7.0.0", "vrops-pw-6")

  /** What the vCenter collection gives the vROps collection for a vROps server. */
  private def extension(vcId: Int, host: String, version: String) = Map(host -> VcAndVropsInfo(vcId,
    ExtensionInfo(vcId, "com.vmware.vcops", version, new URL(s"https://$host/vcops-vsphere/"), None, None)))

  /**
   * Reading the lazy `products` starts and trusts the servers of products.xml on first use; later
   * tests reuse them.
   */
  @Before def configuration(): Unit = products

  @After def stop(): Unit = {
    vcenters.foreach(_.server.stop())
    onlyServers()
  }

  @Test def vcOps5VmsAreSentWithTheVCentersLicence(): Unit = {
    VcopsFetcher.vcopsLibs = Seq(vcopsLibs, vcopsLibs) // as SetConfiguration sets them, for 5.0 and later versions
    val vc = vcenterOf("vc-vcops.xml", "5e1f3c2a-0000-4000-8000-000000000002", "Vc-Pass-6")
    onlyServers(vc, VcopsServerT(11, host("vcops"), "5.8.2", "vcops-meter", "vcops-pw-4"))
    // An empty result means the special collection reported no message for any server.
    assertEquals(Nil, specialCollection())
    assertEquals(SaveVcops(vc.id, "vCenter Operations Manager Advanced", Set("app-1", "app-2", "app-3")),
      await() { case s @ SaveVcops(id, _, _) if id == vc.id => s })
  }

  @Test def vcOps5BadCredentialsMarkTheVCentersLicenceInvalid(): Unit = {
    VcopsFetcher.vcopsLibs = Seq(vcopsLibs, vcopsLibs)
    val wrong = VcopsServerT(11, host("vcops"), "5.8.2", "vcops-meter", "wrong")
    onlyServers(wrong)
    // Built by hand with vc id 3 instead of coming from a vc collection, which is why the result
    // is looked up as SaveVcops(3, ...).
    val info = VcAndVcopsInfo(3, AnyLicense(3, LicenseName.Vcops.toString, "5.8", "vcops-1", "vC Ops", "vCOps Advanced", "KEY"),
      ExtensionInfo(3, "com.vmware.vcops", "5.8.2", new URL(s"https://${wrong.host}/vcops-vsphere/"), None, None))
    Vcops.collect(State.vcopsServers.values, Map(wrong.host -> info), messages)
    // Bad credentials send the licence name "invalidLicense" with no VMs and leave exactly one
    // collection message, for the vcops host.
    assertEquals(SaveVcops(3, "invalidLicense", Nil), await() { case s @ SaveVcops(3, _, _) => s })
    assertEquals(List(Some(wrong.host)), messages.map(_.host).toList)
  }

  @Test def vrOpsVmsAreSentByVCenterAndCountedForOthers(): Unit = {
    val vc = vcenterOf("vc-nsx.xml", "5e1f3c2a-0000-4000-8000-000000000001", "Vc-Pass-5")
    onlyServers(vc, vrops)
    assertEquals(Nil, specialCollection())
    val (vcMos, counts) = await() { case SaveVrops(vrops.id, "Enterprise", m, c) => (m, c) }
    assertEquals(Set(VcMo(vc.id, "vm-501"), VcMo(vc.id, "vm-502")), vcMos.toSet)
    // VMs found on the configured vc come back as VcMo pairs; those of the other instance UUID are
    // only counted, two of them here.
    assertEquals(Some(Map("0badc0de-0000-4000-8000-000000000009" -> 2)), counts)
    assertEquals(UpdateVropsInfo(vrops.id, "7.0.0", "1234567", "VROPS-TEST-KEY"), await() { case u @ UpdateVropsInfo(vrops.id, _, _, _) => u })
  }

  @Test def vrOps650IsPagedThroughTheRestApiWithoutGreyVms(): Unit = {
    // This vc is only in State, never stored, and the extension map ties the vrops server to vc id
    // 5, which is why the VM comes back as VcMo(5, "vm-501").
    val vc = VcServerT(5, "5e1f3c2a-0000-4000-8000-000000000001", "", "6.7.0", "vc-a.test", 443, "u", "p", 0, None)
    val vrops65 = vropsAt("127.0.1.8", "6.5.0", "vrops-pw-65")
    onlyServers(vc, vrops65)
    Vrops.collect(State.vcopsServers.values, extension(5, vrops65.host, "6.5.0"), messages)
    assertEquals(SaveVrops(vrops65.id, "Advanced", Vector(VcMo(5, "vm-501")), Some(Map("0badc0de-0000-4000-8000-000000000009" -> 2))),
      await() { case s @ SaveVrops(vrops65.id, _, _, _) => s })
    assertEquals(UpdateVropsInfo(vrops65.id, "6.5.0", "4571811", "VROPS-65-KEY"), await() { case u @ UpdateVropsInfo(vrops65.id, _, _, _) => u })
  }

  @Test def vrOps600ReadsItsEditionBelowTheInternalApi(): Unit = {
    val vc = VcServerT(5, "5e1f3c2a-0000-4000-8000-000000000001", "", "6.7.0", "vc-a.test", 443, "u", "p", 0, None)
    val vrops60 = vropsAt("127.0.1.9", "6.0.0", "vrops-pw-60")
    onlyServers(vc, vrops60)
    Vrops.collect(State.vcopsServers.values, extension(5, vrops60.host, "6.0.0"), messages)
    assertEquals("Standard", await() { case SaveVrops(vrops60.id, edition, _, _) => edition })
  }

  /**
   * The first failing run stores failure count "1"; raising the count to
   * InitParams.disableProductPeriodInHours makes the next failure disable the server: SaveVrops
   * "invalid", removal from State.vcopsServers, a disabled.vrops.id key holding its id, and the
   * count removed.
   */
  @Test def vrOpsFailuresAreCountedAndAtTheLimitTheServerIsNoLongerMetered(): Unit = {
    val wrong = vrops.copy(password = "wrong")
    val failures = s"failures.count.vrops.${vrops.id}"
    onlyServers(wrong)
    Vrops.collect(State.vcopsServers.values, extension(1, vrops.host, "7.0.0"), messages)
    assertEquals(List(s"Failed in retrieving vCenter Server adapters for vROps server: ${vrops.host}"), messages.map(_.message).toList)
    assertEquals("1", KeyValueStore.getValue(failures))
    KeyValueStore.save(failures, InitParams.disableProductPeriodInHours)
    Vrops.collect(State.vcopsServers.values, extension(1, vrops.host, "7.0.0"), messages)
    assertEquals(SaveVrops(vrops.id, "invalid", Nil), await() { case s @ SaveVrops(vrops.id, "invalid", _, _) => s })
    assertEquals(Map(), State.vcopsServers)
    assertEquals(vrops.id.toString, KeyValueStore.getValue(s"disabled.vrops.id.${vrops.id}"))
    assertNull(KeyValueStore.getValue(failures))
    // Undoes the disabling mark this test caused.
    KeyValueStore.deleteValue(s"disabled.vrops.id.${vrops.id}")
  }
}
