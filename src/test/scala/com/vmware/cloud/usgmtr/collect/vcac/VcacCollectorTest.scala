package com.vmware.cloud.usgmtr.collect.vcac

import org.junit.Assert._
import org.junit.{After, Before, Test}

import com.vmware.cloud.usgmtr.apimsg.{SaveVcac, VcacServerT}
import com.vmware.cloud.usgmtr.collect.{CollectionMsgQueue, State}
import com.vmware.cloud.usgmtr.collect.StandIns._
import com.vmware.cloud.usgmtr.collect.VcTesting.{await, ready}

/**
 * J8 against the stand-in vRealize Automation (products.xml, section vra), whose Cafe host is the
 * same address; the solution user comes from a registration (J9), as after the credential check.
 */
class VcacCollectorTest {
  private val messages = CollectionMsgQueue()
  private lazy val vra = {
    val Right(solutionUser) = RegServiceUtil.registerService(host("vra"), "cafe-admin@vsphere.local", "cafe-pw-8")
    VcacServerT(8, host("vra"), 443, "lab\\vra-meter", "vra-pw-8", host("vra"), solutionUser)
  }

  @Before def configuration(): Unit = {
    ready
    onlyServers(vra)
  }

  @After def forget(): Unit = onlyServers()

  @Test def theHourlyCollectionSendsTheManagedMachinesAndTheLicenceEdition(): Unit = {
    VcacCollector.collect(State.vcacServers.values, messages)
    assertEquals(SaveVcac(8, 5 + 3, "vra-advanced"), await() { case s @ SaveVcac(8, _, _) => s })
    assertEquals(Nil, messages.toList)
  }

  @Test def badCredentialsAreAnErrorAndNothingIsSaved(): Unit = {
    VcacCollector.collect(Seq(vra.copy(password = "wrong")), messages)
    assertEquals(List(s"Invalid credentials for vRealize Automation server ${vra.host}"), messages.map(_.message).toList)
  }
}
