package com.vmware.cloud.usgmtr.collect.vcav

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{After, Before, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.apimsg.VcavServerT
import com.vmware.cloud.usgmtr.collect.{CollectionMsgQueue, State}
import com.vmware.cloud.usgmtr.collect.StandIns._
import com.vmware.cloud.usgmtr.collect.vcav.collector.VcavCollector
import com.vmware.cloud.usgmtr.db.DbTest
import com.vmware.cloud.usgmtr.schema.{UmSchema, VcavVmReplication}

/** J16 against the stand-in vCloud Availability (products.xml, section vcav); it pages by 2. */
class VcavCollectorTest {
  private val messages = CollectionMsgQueue()
  private val vcav = VcavServerT(16, host("vcav"), 443, "vcav-meter", "vcav-pw-5")
  private val (year, month) = (DateTime.now.getYear, DateTime.now.getMonthOfYear)

  /**
   * Queries again on every use. The year and month filter leaves out rows of other months.
   */
  private def stored = transaction {
    UmSchema.vcavVmReplications.where(r => r.vmName like "app-%" and r.year === year and r.month === month).toList
  }

  @Before def configuration(): Unit = {
    DbTest.ready
    // Only the database is prepared here, since nothing in this class awaits a probe message.
    transaction(UmSchema.vcavVmReplications.deleteWhere(_.vmName like "app-%"))
    onlyServers(vcav)
  }

  @After def forget(): Unit = onlyServers()

  @Test def theHourlyCollectionStoresEachReplicationOfTheMonthOnce(): Unit = {
    // Fills in the test's year and month, which every expected row must carry.
    def replication(vmId: String, vmName: String, from: String, to: String, direction: String, migration: Boolean = false) =
      VcavVmReplication(vmId, vmName, from, to, direction, migration, year, month)
    val expected = Set(
      replication("vm-201", "app-a", "onprem-a", "cloud-x", "V2C"),
      replication("vm-202", "app-b", "cloud-x", "onprem-b", "C2V", migration = true),
      replication("app-c", "app-c", "cloud-x", "cloud-y", "C2C"),
      replication("vm-204", "app-d", "cloud-y", "onprem-a", "C2V"),
      replication("vm-205", "app-e", "onprem-b", "onprem-a", "V2C"))
    VcavCollector.collect(State.vcavServers.values, messages)
    // Comparing the field lists makes every field count, including direction, the migration flag,
    // year and month. Row equality, per the existing comment, compares only the key.
    assertEquals(expected.map(_.productIterator.toList), stored.map(_.productIterator.toList).toSet) // rows compare by key
    // A second collection in the same month must not add rows, so the count stays at 5.
    VcavCollector.collect(State.vcavServers.values, messages)
    assertEquals(5, stored.size)
    assertEquals(Nil, messages.toList)
  }

  @Test def badCredentialsEndTheCollectionWithAnError(): Unit = {
    VcavCollector.collect(Seq(vcav.copy(password = "wrong")), messages)
    assertEquals(List(s"Unable to get vm replications of vCloud Availability ${vcav.host} because of authentication failure."),
      messages.map(_.message).toList)
    // An authentication failure stores no row.
    assertEquals(Nil, stored)
  }
}
