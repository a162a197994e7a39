/*
 * Reads the application's MXBeans from the platform MBean server and checks them against rows the
 * tests insert, PostgreSQL's own size figures and the root file system. WebApp.freshDatabase runs
 * before each test, so counts start from an empty database. attribute looks a bean up by its type
 * key and throws if no such bean is registered.
 */
package com.vmware.cloud.usgmtr.jmx

import java.lang.management.ManagementFactory
import java.nio.file.{Files, Paths}
import javax.management.ObjectName

import org.junit.Assert._
import org.junit.{Before, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.db.Db
import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.snippet.WebApp

/**
 * The MXBeans the started application registers (Boot: Jmx.init), read from the platform MBean
 * server, on the database UM_DB_URL names (emptied for each test).
 */
class JmxTest {
  private def attribute(bean: String, name: String): Any =
    ManagementFactory.getPlatformMBeanServer.getAttribute(new ObjectName("com.vmware.cloud.usgmtr:type=" + bean), name)

  @Before def started(): Unit = WebApp.freshDatabase()

  @Test def statsCountTheRowsActiveVcentersAndUnmatchedVms(): Unit = {
    transaction {
      val vc = vcServers.insert(VcServer().copy(host = "vc-a", instanceUuid = "uuid-a"))
      // This one is inactive, so VcenterCount stays at 1.
      vcServers.insert(VcServer().copy(host = "vc-b", instanceUuid = "uuid-b", active = false))
      val esx = hosts.insert(Host("host-a", vc.id, "host-1"))
      // Two VMs sit on the host with one history each; the rule matches only vm-1, so
      // MatchedVmCount and UnmatchedVmCount are both 1.
      val List(matched, _) = List("vm-1", "vm-2").map { moId =>
        val vm = vms.insert(Vm(0, "bios-" + moId, "inst-" + moId, moId, vc.id, moId, None, None, None, None, 0))
        new VmHistory().copy(vmId = vm.id, hostId = esx.id, time = TimeUtil.tsNow).add()
        vm
      }
      val customer = customers.insert(Customer(0, providers.single.id, "Customer A"))
      val rule = customerVmRules.insert(CustomerVmRule(customer.id, Some(vc.id), RuleObjectType.Vm, RuleValueType.MoId, Some("vm-1"), RuleCreator.Web))
      customerVms.insert(CustomerVm(customer.id, matched.id, rule.id, TimeUtil.tsNow))
    }
    val counts = Seq("CustomerCount", "RuleCount", "VcenterCount", "HostCount", "MatchedVmCount", "UnmatchedVmCount")
    // Comparing pairs keeps the attribute's name in any failure message.
    assertEquals(counts.map(_ -> 1), counts.map(c => c -> attribute("Stats", c)))
  }

  @Test def dbSizeIsTheConnectedDatabasesAndGrowsWithTheRowsInserted(): Unit = {
    val name = Db.databaseName
    Db.databaseName = "elsewhere" // as when UM_DB_URL names another database than Db's
    try {
      val before = attribute("DbSize", "DatabaseSizeInBytes").asInstanceOf[Long]
      val table = transaction {
        // Creates 50,000 md5 texts, well over 2 MB on disk, committed when the transaction ends.
        RawSql.execute("create table jmx_rows as select md5(i::text) as t from generate_series(1, 50000) i")
        RawSql.executeQuery("select pg_relation_size('jmx_rows')", _.getLong(1)).head
      }
      val after = attribute("DbSize", "DatabaseSizeInBytes").asInstanceOf[Long]
      // The database must grow by at least the new table's size, and the table must exceed
      // 2,000,000 bytes so the growth stands out.
      assertTrue(s"$before + $table > $after", before > 0 && after - before >= table && table > 2000000)
    } finally {
      Db.databaseName = name
      transaction(RawSql.execute("drop table if exists jmx_rows"))
    }
  }

  @Test def osStatsIsTheFreeSpaceOfTheRootFileSystem(): Unit = {
    val free = attribute("OsStats", "FileSystemFreeSpaceInBytes").asInstanceOf[Long]
    // Free space shifts between the two reads, so up to 256 MB of difference is allowed.
    assertEquals(Files.getFileStore(Paths.get("/")).getUnallocatedSpace.toDouble, free.toDouble, 256e6)
  }
}
