/*
 * Runs each history maintenance program through its main class on a database built from the given
 * SQL statements. Each test checks what the program prints and the rows it leaves. database
 * returns the URL that run and rows then take. The vc statements give one provider, a vCenter with
 * id 1 and a host with id 1. histories adds four VMs and their VmHistory rows, with open rows
 * given a far-future nextTime.
 */
package com.vmware.cloud.usgmtr.model

import scala.io.Source

import org.junit.Assert._
import org.junit.Test

import com.vmware.cloud.usgmtr.db.ProgramRun._

/** The history programs, each run through its main on a database of its own (see ProgramRun). */
class HistoryProgramsTest {
  private val vc = Seq(
    """insert into "Provider" values ('', 'ops@acme.test', '', '', 'Jo Ops', 'Acme Cloud', 1, '', '', '')""",
    """insert into "VcServer" ("instanceUuid", sso, meter, "vcdServerId", "fullName", host, changed, version, id, port, "userName", active, password)
       values ('vc-uuid', 0, true, 0, 'vCenter', 'vc.local', now(), '6.7', 1, 443, 'u', true, 'p')""",
    """insert into "Host" values ('host-7', 'h-uuid', 1, 1)""")

  /**
   * web-01: three histories in a row, then powered off; db-01: an extra history inside the first;
   * app-01: two VMs of that name, each with an open history.
   */
  private val histories = vc ++ Seq(
    """insert into "Vm" ("instanceUuid", "nsxUsageLicense", "moId", "vcName", id, "vcServerId", "biosUuid") values
       ('i1', 0, 'vm-1', 'web-01', 1, 1, 'b1'), ('i2', 0, 'vm-2', 'db-01', 2, 1, 'b2'),
       ('i3', 0, 'vm-10', 'app-01', 3, 1, 'b3'), ('i4', 0, 'vm-11', 'app-01', 4, 1, 'b4')""",
    """insert into "VmHistory" ("vmId", "nsxUsageLicense", vrops, "cpuCount", "vmMemSize", "connState", "vmMemRes", id, time, "nextTime", "powerState", "hostId") values
       (1, 0, false, 1, 4096, 1, 0, 1, '2024-01-01 00:00', '2024-01-01 01:00', 1, 1),
       (1, 0, false, 1, 4096, 1, 0, 2, '2024-01-01 01:00', '2024-01-01 02:00', 1, 1),
       (1, 0, false, 1, 4096, 1, 0, 3, '2024-01-01 02:00', '2024-01-01 03:00', 1, 1),
       (1, 0, false, 1, 4096, 1, 0, 4, '2024-01-01 03:00', '3000-01-01 00:00', 2, 1),
       (2, 0, false, 1, 2048, 1, 0, 5, '2024-02-01 00:00', '2024-02-01 01:00', 1, 1),
       (2, 0, false, 1, 2048, 1, 0, 6, '2024-02-01 00:10', '2024-02-01 01:10', 1, 1),
       (2, 0, false, 1, 2048, 1, 0, 7, '2024-02-01 01:00', '3000-01-01 00:00', 1, 1),
       (3, 0, false, 1, 1024, 1, 0, 8, '2024-03-01 00:00', '3000-01-01 00:00', 1, 1),
       (4, 0, false, 1, 1024, 1, 0, 9, '2024-03-01 00:03', '3000-01-01 00:00', 1, 1)""")

  /**
   * Lists each history as its id and nextTime in id order, which the tests cut with take and drop.
   */
  private def spans(url: String) = rows(url, """select id, "nextTime" from "VmHistory" order by id""").map(_.mkString(" "))

  @Test def historyFixer2ReportsMergeableRunsAndClosesOpenHistoriesThatHaveASuccessor(): Unit = {
    // Adds history 10 for app-01's second VM, starting after open history 9 began, so 9 is open
    // while it has a successor.
    val url = database("cli_history_fixer", histories :+
      """insert into "VmHistory" ("vmId", "nsxUsageLicense", vrops, "cpuCount", "vmMemSize", "connState", "vmMemRes", id, time, "nextTime", "powerState", "hostId")
         values (4, 0, false, 1, 1024, 1, 0, 10, '2024-03-01 00:10', '2024-03-01 01:00', 1, 1)""": _*)
    val report = run(url, "com.vmware.cloud.usgmtr.model.HistoryFixer2", Seq("cli_history_fixer", "--consolidate"))
    // Report lines are tab separated and start with the VM name; web-01 has four histories and
    // db-01 three.
    assertTrue(report, report.contains("web-01\t4\t1\t2\t50\t0\t0\t0\n"))
    assertTrue(report, report.contains("db-01\t3\t0\t0\t0\t0\t0\t0\n"))
    // The second run prints the SQL that closes history 9 at the start of its successor 10. As the
    // rows checked next show, it also applies it.
    val fix = run(url, "com.vmware.cloud.usgmtr.model.HistoryFixer2", Seq("cli_history_fixer", "--fix-forevers"))
    assertEquals("""update "VmHistory" set "nextTime" = '2024-03-01 00:10:00.0' where id = 9 """, fix.trim + " ")
    // Rows 8 to 10: row 8, alone on its VM, stays open.
    assertEquals(List("8 3000-01-01 00:00:00", "9 2024-03-01 00:10:00", "10 2024-03-01 01:00:00"), spans(url).drop(7))
  }

  /** host-7 breaks in February too: that month counts both breaks. */
  @Test def historyContinuityFixerDeletesTheExtraHistoryOnRepair(): Unit = {
    // host-7's two histories leave an hour's gap, which can't be closed automatically.
    val url = database("cli_continuity", histories ++ Seq("""insert into "License" values ('ESXi', 'k-1', 1, 1)""",
      """insert into "HostHistory" ("hostId", id, time, "nextTime", "fullName", version, name, "licenseId", "licenseCategoryId", "memSize", vcd) values
         (1, 1, '2024-02-01 00:00', '2024-02-01 01:00', 'ESXi', '7.0', 'host-7', 1, 1, 1, false),
         (1, 2, '2024-02-01 02:00', '3000-01-01 00:00', 'ESXi', '7.0', 'host-7', 1, 1, 1, false)"""): _*)
    // With --repair the program prints the extra row and the break counts per kind and per month,
    // then runs the delete.
    val out = run(url, "com.vmware.cloud.usgmtr.model.HistoryContinuityFixer", Seq("cli_continuity", "--repair"))
    assertEquals(List("Company: Acme Cloud, contact: Jo Ops",
      "Break in continuity that can't be repaired automatically: History(1,1,2024-02-01 00:00:00.0,2024-02-01 01:00:00.0) History(1,2,2024-02-01 02:00:00.0,3000-01-01 00:00:00.0)",
      "Extra row found: History(2,6,2024-02-01 00:10:00.0,2024-02-01 01:10:00.0)", "",
      "Breaks: Host: 1, VM: 1", "2024-02: 2", """delete from "VmHistory" where id in (6)"""), out.linesIterator.toList)
    // History 6, lying inside 5 and overlapping 7, is gone; every other row stays.
    assertEquals(List(1, 2, 3, 4, 5, 7, 8, 9), rows(url, """select id from "VmHistory" order by id""").map(_.head.toInt))
  }

  @Test def vmHistoryConsolidatorJoinsEachRunIntoItsFirstHistory(): Unit = {
    val url = database("um1315672_34", histories: _*)
    // web-01's rows 1 to 3 agree in every value and adjoin, so 2 and 3 are deleted and row 1 ends
    // where 3 did. Row 4, powered off, is left alone.
    val out = run(url, "com.vmware.cloud.usgmtr.model.VmHistoryConsolidator", Nil)
    assertTrue(out, out.contains("Deleting List(2, 3)") && out.contains("Saving ID 1 with new nextTime 2024-01-01 03:00:00.0"))
    assertEquals(List("1 2024-01-01 03:00:00", "4 3000-01-01 00:00:00"), spans(url).take(2))
    // Nine rows less the two deleted.
    assertEquals(7, spans(url).size)
  }

  /** The programs below read columns and tables the schema does not have: the databases get them. */
  @Test def collectionContinuityFixerCountsCollectionsInOrderPerVc(): Unit = {
    // The Collection table gets ok and vcServerId columns. VC 1's ids run 1 to 4, but id 3 starts
    // between 1 and 2.
    val url = database("cli_collections", vc ++ Seq(
      """alter table "Collection" add ok boolean not null default true, add "vcServerId" integer""",
      """insert into "Collection" (id, start, "vcServerId", ok) values (1, '2024-01-01 00:00', 1, true),
         (2, '2024-01-01 01:00', 1, true), (3, '2024-01-01 00:30', 1, true), (4, '2024-01-01 02:00', 1, true),
         (5, '2024-01-01 00:00', 2, false), (6, '2024-01-01 03:00', 2, true)"""): _*)
    val out = run(url, "com.vmware.cloud.usgmtr.model.CollectionContinuityFixer", Seq("cli_collections"))
    // For VC 1, collections 1 and 2 are in order, 3 breaks the order, and 4 starts a new run of
    // one.
    assertEquals(List("Company: Acme Cloud, contact: Jo Ops", "VC 1", "2 in a row correct",
      "Col(3,1,2024-01-01 00:30:00.0)", "1 in a row correct", "VC 2", "1 in a row correct"), out.linesIterator.toList)
  }

  @Test def sampleToVmHistoryConverterWritesTheGapsAndTheMemoryOfVm87(): Unit = {
    // VM 87 is sampled at minutes 0, 60 and 180 with memory 4096, 4096 and 8192; VM 88 is sampled
    // once.
    val url = database("um3134",
      """create table "Sample" ("vmId" integer, "vmBillingMemory" integer, "collectionId" integer)""",
      """insert into "Collection" values (1, '2024-01-01 00:00'), (2, '2024-01-01 01:00'), (3, '2024-01-01 03:00')""",
      """insert into "Sample" values (87, 4096, 1), (87, 4096, 2), (87, 8192, 3), (88, 1024, 1)""")
    val out = run(url, "com.vmware.cloud.usgmtr.model.SampleToVmHistoryConverter", Nil)
    assertTrue(out, out.contains("Num gaps: 1 in 3 samples"))
    def lines(file: String) = Source.fromFile(file).getLines.toList
    // The gap file holds VM 87's missing hour: at minute 180, a duration of 120 minutes since the
    // sample at 60. The memory file lists its memory per sampled minute.
    assertEquals(List("vmId\tminute\tduration", "87\t180\t120"), lines("/tmp/gaplengths.txt"))
    assertEquals(List("minute\tmem", "0\t4096", "60\t4096", "180\t8192"), lines("/tmp/mem.txt"))
  }
}
