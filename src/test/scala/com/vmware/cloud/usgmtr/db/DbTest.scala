/*
 * The DbTest object prepares the shared PostgreSQL test database. url fails an assertion when
 * UM_DB_URL is unset, and ready initialises Db and creates the schema only if it is empty. The
 * DbTest class runs each test in a transaction on that database and suffixes names with a
 * nanosecond value so they do not clash with rows from earlier runs. It checks the seeded rows,
 * encrypted provider password storage, how a new VM history closes the open one, and the customer
 * counts.
 */
package com.vmware.cloud.usgmtr.db

import java.sql.Timestamp

import org.junit.Assert._
import org.junit.{Before, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.util.InitParams

object DbTest {
  /** The test database's URL. */
  def url: String = {
    // ready calls url before anything else, so a missing variable fails before Db.initialize runs.
    val url = System.getenv("UM_DB_URL")
    assertNotNull("UM_DB_URL must name the test database (see .ci/pg-start)", url)
    url
  }

  /**
   * A lazy val is evaluated once per JVM. If its body throws, the next access runs it again.
   */
  lazy val ready: Unit = {
    url
    Db.initialize()
    Db.createSchemaIfEmpty()
  }
}

/** Runs on the PostgreSQL database that UM_DB_URL names (.ci/pg-start starts one). */
class DbTest extends HistoryRange {
  private val unique = System.nanoTime.toString

  @Before def database(): Unit = DbTest.ready

  @Test def aNewDatabaseGetsTheRowsTheApplicationExpects(): Unit = transaction {
    // A second call on a filled database must change nothing; the rows below come from the first
    // call.
    Db.createSchemaIfEmpty() // a second start leaves the database as it is
    assertEquals(1, ReportSettings.get.id)
    // Every Products value has a row, and there are no extra rows.
    assertEquals(Products.values.map(_.id), UmSchema.products.map(_.id).toSet)
    // Exactly these four products are marked separable.
    assertEquals(UmSchema.products.where(_.separable === true).map(_.id).toSet,
      Set(Products.NsxEnterprise, Products.NsxAdvanced, Products.NsxBase, Products.VropsEnterprise).map(_.id))
    for (c <- UmSchema.licenseCategories) assertEquals(LicenseCategory.name(c.id), c.name)
    // 36 characters is the length of a hyphenated UUID string.
    assertEquals(36, KeyValueStore.getValue("UM_UUID").length)
  }

  @Test def providerPasswordIsStoredEncrypted(): Unit = transaction {
    val p = Provider.empty.copy(company = "Company " + unique, portalPassword = "portal pw")
    // The value is encrypted by hand before the insert, so the stored column holds ciphertext,
    // while Provider.get returns the plain text.
    UmSchema.providers.insert(p.copy(portalPassword = p.encrypt(p.portalPassword, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt)))
    assertNotEquals("portal pw", UmSchema.providers.where(_.company === p.company).single.portalPassword)
    assertEquals(Some(p.company -> "portal pw"), Provider.get.map(g => g.company -> g.portalPassword))
  }

  @Test def aNewHistoryClosesTheOpenOneAndCountsOnceForItsCustomer(): Unit = transaction {
    val vc = UmSchema.vcServers.insert(VcServer(0, "uuid-" + unique, "vc", "6.5", "vc-" + unique, 443, "u", "p", 0, true, 0, None))
    val host = UmSchema.hosts.insert(Host("host-" + unique, vc.id, "host-1"))
    val vm = UmSchema.vms.insert(Vm(0, "bios-" + unique, "inst-" + unique, "vm-1", vc.id, "vm1", None, None, None, None, 0))
    val t1 = TimeUtil.toTs(TimeUtil.beginningOfLastMonth)
    val t2 = TimeUtil.toTs(TimeUtil.beginningOfThisMonth)
    val history = new VmHistory().copy(vmId = vm.id, hostId = host.id, vmMemSize = 4096)
    history.copy(time = t1).add()
    // Adding the t2 history closes the t1 one, whose nextTime becomes t2. The new history stays
    // open until FarFuture.
    history.copy(time = t2, vmMemSize = 8192).add()

    val spans = from(UmSchema.vmHistories)(h => where(h.vmId === vm.id) select(h) orderBy(h.time)).map(h => (h.time, h.nextTime)).toList
    assertEquals(List((t1, t2), (t2, FarFuture)), spans)
    // VmLatest shows the newest history's memory, 8192.
    assertEquals(List(8192L), VmLatest.all.where(_.vm.id === vm.id).map(_.vmHistory.vmMemSize).toList)

    val provider = UmSchema.providers.insert(Provider.empty)
    val customer = UmSchema.customers.insert(Customer(0, provider.id, "Customer " + unique))
    // The rule matches mo id vm-1 on this vCenter, and the CustomerVm row links the VM to the
    // customer through that rule.
    val rule = UmSchema.customerVmRules.insert(CustomerVmRule(customer.id, Some(vc.id), RuleObjectType.Vm, RuleValueType.MoId, Some("vm-1"), RuleCreator.Web))
    UmSchema.customerVms.insert(CustomerVm(customer.id, vm.id, rule.id, new Timestamp(System.currentTimeMillis)))
    // The customer counts this VM once, and the rule maps to one VM.
    assertEquals(Some(1L), CustomerVm.vmsCountsByCustomer.get(customer.id))
    assertEquals(Some(1), CustomerVm.vmsByOneRuleId(rule.id))
  }
}
