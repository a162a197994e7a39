package com.vmware.cloud.usgmtr.collect.desktone

import org.junit.Assert._
import org.junit.{After, Before, Test}

import com.vmware.cloud.usgmtr.apimsg.{DesktoneServerT, Notice, SaveDaas}
import com.vmware.cloud.usgmtr.collect.{CollectionMsgQueue, State}
import com.vmware.cloud.usgmtr.collect.StandIns._
import com.vmware.cloud.usgmtr.collect.VcTesting.{await, ready}
import com.vmware.cloud.usgmtr.commons.UmMessageType
import com.vmware.cloud.usgmtr.schema.DesktoneServer

/** J10 against the stand-in Horizon DaaS (products.xml, section daas); the server row counts 2 session models. */
class DesktoneCollectorTest {
  private val messages = CollectionMsgQueue()
  /**
   * The server row is stored first, so daas carries the database id that the awaits below match
   * on.
   */
  private val daas = DesktoneServerT(stored(DesktoneServer(0, host("daas"), "acme\\dt-meter", "daas-pw-3", 2)))

  @Before def configuration(): Unit = {
    ready
    onlyServers(daas)
  }

  @After def forget(): Unit = onlyServers()

  @Test def theHourlyCollectionSendsTheDesktopsAndSessionsOfEachTenant(): Unit = {
    DesktoneCollector.collect(State.desktoneServers.values, messages)
    val usage = await() { case SaveDaas(id, u) if id == daas.id => u }
    // The desktop total is not the sum of the tenant desktops: 4 + 4 − 2 = 6, while the tenant
    // rows add up to 8. The session total of 6 + 2 = 8 equals the tenant sum.
    assertEquals((4 + 4 - 2, 6 + 2), (usage.desktop, usage.session))
    assertEquals(Set(DaasTenantUsage("alpha", 4, 6), DaasTenantUsage("beta", 4, 2), DaasTenantUsage("gamma", 0, 0)),
      usage.tenantUsages.toSet)
  }

  @Test def badCredentialsAreAnErrorAndNothingIsSaved(): Unit = {
    DesktoneCollector.collect(Seq(daas.copy(password = "wrong")), messages)
    val error = s"Unable to get Horizon DaaS auth token: Can't get authorization token for ${daas.host}: 401 Unauthorized"
    // The error is queued during collect itself, so the queue can be read straight away. The
    // Notice reaches the probe asynchronously, so it is awaited and matched on the exact text
    // through the backquoted pattern.
    assertEquals(List(error), messages.map(_.message).toList)
    assertEquals(UmMessageType.Error, await() { case Notice(_, `error`, t, _) => t })
  }
}
