package com.vmware.cloud.usgmtr.collect.vcd

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{After, Before, Test}

import com.vmware.cloud.usgmtr.apimsg.{SaveDR, SaveVcd, VcdDRInfo, VcdServerT, VcdVdcInfo}
import com.vmware.cloud.usgmtr.collect.{CollectionMsgQueue, State}
import com.vmware.cloud.usgmtr.collect.StandIns._
import com.vmware.cloud.usgmtr.collect.VcTesting.{await, ready}

/** J6 and J7 against the stand-in vCloud Director (products.xml, section vcd); its queries page by 2. */
class VcdTest {
  private val messages = CollectionMsgQueue()
  private val vcd = VcdServerT(61, "10.0.0.4", "VCD-TEST-7", host("vcd"), 443, "meter", "vcd-pw-7")

  @Before def configuration(): Unit = {
    ready
    onlyServers(vcd)
  }

  @After def forget(): Unit = onlyServers()

  @Test def theHourlyCollectionSendsTheVdcsOfEveryPage(): Unit = {
    Vcd.collect(State.vcdServers.values, messages)
    assertEquals(SaveVcd(61, "VCD-TEST-7", Set(
      VcdVdcInfo("north", "north", "north-gold", "n-1", 2, 5),
      VcdVdcInfo("north", "north", "north-silver", "n-2", 1, 5),
      VcdVdcInfo("south", "south", "south-main", "s-1", 1, 1)), vcdReachable = true, Set("vc-a.test", "vc-b.test")),
      await() { case s @ SaveVcd(61, _, _, true, _) => s })
    assertEquals(Nil, messages.toList)
  }

  @Test def theDrCollectionSendsTheOrgsWithReplicationsAndIsDoneForTheMonth(): Unit = {
    Vcd.collectDR(State.vcdServers.values, messages)
    assertEquals(SaveDR(61, Vector(VcdDRInfo("south", "south", vcd.host, 61, 4), VcdDRInfo("east", "east", vcd.host, 61, 2))),
      await() { case s @ SaveDR(61, _) => s })
    // The key is the year and the month joined by an underscore, with the month unpadded, for
    // example <year>_3 for the third month.
    assertTrue(State.getDRStatus(61, DateTime.now.getYear + "_" + DateTime.now.getMonthOfYear))
  }

  @Test def afterMoreThan24FailedLoginsInARowTheServerIsNoLongerMetered(): Unit = {
    Vcd.collect(State.vcdServers.values, messages) // a success starts the count again
    await() { case SaveVcd(61, _, _, true, _) => }
    val wrong = vcd.copy(password = "wrong")
    // After 24 failures only the same error text has been queued, and the server is still in
    // State.
    for (_ <- 1 to 24) Vcd.collect(Seq(wrong), messages)
    assertEquals(Seq("Unable to get vCloud Director auth token: Invalid credentials for vCloud Director Server"),
      messages.map(_.message).toSeq.distinct)
    Vcd.collect(Seq(wrong), messages)
    // The 25th failure sends the unreachable form: name none, empty VDC and host lists,
    // vcdReachable false.
    assertEquals(SaveVcd(61, "none", Nil, vcdReachable = false, Nil), await() { case s @ SaveVcd(61, _, _, false, _) => s })
    assertEquals(Map(), State.vcdServers)
  }
}
