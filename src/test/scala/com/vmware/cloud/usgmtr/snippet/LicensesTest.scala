/*
 * Drives the Licenses page as the admin against a database seeded with one host whose history runs
 * under one license. It then checks the stored license sets and categories. Each test reads back
 * through Squeryl transactions after its ajax calls, so its assertions are about the database and
 * not only the page.
 */
package com.vmware.cloud.usgmtr.snippet

import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.db.TestRows._
import com.vmware.cloud.usgmtr.schema._

object LicensesTest {
  @BeforeClass def start(): Unit = {
    WebApp.freshDatabase()
    transaction {
      // The call is qualified because a local val named host cannot call a method named host in
      // its own initializer.
      val host = com.vmware.cloud.usgmtr.db.TestRows.host(vc())
      hostHistory(host, license("VMware vSphere 6 Enterprise Plus"), ts("2016-01-01 00:00:00"))
    }
  }
}

/** J22-J23: license sets and the categories of the licenses. */
class LicensesTest {
  private def sets = transaction(UmSchema.licenseSets.toList.map(s => s.name -> s.licenses.toList.map(_.name)))

  @Test def aLicenseSetIsCreatedFilledAndDeleted(): Unit = {
    val b = WebApp.admin()
    val page = b.get("/licenses")
    page.change("lsEdit", "Gold")
    page.ajax("lsNew")
    page.change("lsEdit", "gold")
    // The clash check on set names ignores case, so “gold” is refused after “Gold”.
    assertTrue(page.ajax("lsNew").text.contains("A license set named “gold” already exists"))
    val gold = b.get("/licenses")
    assertTrue(gold.text.contains("Current set: Gold"))
    assertTrue(gold.text.contains("VMware vSphere 6 Enterprise Plus"))
    gold.ajax("included @checkbox")
    assertEquals(List("Gold" -> List("VMware vSphere 6 Enterprise Plus")), sets)
    gold.ajax("=Yes")
    assertEquals(Nil, sets)
  }

  @Test def aNewCategoryAppliesToTheOpenHostHistory(): Unit = {
    WebApp.admin().get("/licenses").change("category", "Demo")
    // single throws unless exactly one row matches, so this also checks that there is one license
    // and one open history.
    val (license, open) = transaction((UmSchema.licenses.single, UmSchema.hostHistories.where(_.nextTime === Open).single))
    assertEquals((LicenseCategory.demoId, LicenseCategory.demoId), (license.licenseCategoryId, open.licenseCategoryId))
    assertEquals(2, transaction(UmSchema.hostHistories.toList.size))
  }
}
