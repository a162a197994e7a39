/*
 * Checks the InitParams settings object by reflection: each public, argument-less method whose
 * name starts in lower case counts as a setting. Every setting must give a value, two have fixed
 * expected values, and every string setting that holds "://" or "@" must point at the loopback
 * host.
 */
package com.vmware.cloud.usgmtr.util

import java.lang.reflect.Modifier
import java.net.URI

import org.junit.Assert._
import org.junit.Test

class InitParamsTest {
  private val settings = InitParams.getClass.getDeclaredMethods.toSeq
    .filter(m => Modifier.isPublic(m.getModifiers) && m.getParameterCount == 0 && m.getName.head.isLower)

  @Test def theShippedFileHoldsEverySettingInItsType(): Unit = {
    assertTrue(settings.size > 50)
    // The setting's name is the failure message, so a null setting is reported by name.
    for (m <- settings) assertNotNull(m.getName, m.invoke(InitParams))
    assertEquals(InitParams.Hms(3, 0, 0), InitParams.autoReportingToVMwareTimeOfDay)
    assertEquals(Seq("20", "25"), InitParams.autoReportingReportIds)
  }

  @Test def everyAddressPointsAtThisMachine(): Unit = {
    val values = settings.map(_.invoke(InitParams)).collect { case s: String => s }
    val urls = values.filter(_.contains("://"))
    val mails = values.filter(_.contains("@"))
    assertTrue(urls.nonEmpty && mails.nonEmpty)
    urls.foreach(u => assertEquals(u, "127.0.0.1", new URI(u).getHost))
    mails.foreach(m => assertTrue(m, m.endsWith("@localhost")))
  }
}
