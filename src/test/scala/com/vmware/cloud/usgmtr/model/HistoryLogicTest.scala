/*
 * Checks three history routines on hand-built rows, with no database: the continuity check, the
 * merge batcher and VmHistoryConsolidator. Times are given in minutes after t0.
 */
package com.vmware.cloud.usgmtr.model

import java.sql.Timestamp

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

import com.vmware.cloud.usgmtr.schema.{PowerState, VmHistory}

class HistoryLogicTest {
  /**
   * t0 is two hours before a month ends, so offsets of 120 minutes or more fall in the next month.
   */
  private val t0 = new DateTime(2019, 3, 31, 22, 0)
  private def ts(minutes: Int) = new Timestamp(t0.plusMinutes(minutes).getMillis)

  @Test def continuityCheckQueuesExtraRowsAndCountsBreaks(): Unit = {
    import HistoryContinuityFixer.{History, MoIdDbId, check}
    val histories = Seq(
      History(1, 10, ts(0), ts(60)), History(1, 11, ts(60), ts(120)),        // continuous
      History(2, 20, ts(0), ts(60)), History(2, 21, ts(30), ts(90)),         // 21 lies over the join of 20 and 22
      History(2, 22, ts(60), ts(120)),
      History(3, 30, ts(0), ts(60)), History(3, 31, ts(180), ts(240)),       // a gap at the end: not repairable
      History(4, 40, ts(0), ts(60)), History(4, 41, ts(90), ts(120)))        // not among the objects checked
    val results = check(histories, Seq(MoIdDbId("vm-10", 3), MoIdDbId("vm-2", 2), MoIdDbId("vm-1", 1)))
    assertEquals(2, results.breaks)
    // Row 21 overlaps the join of 20 and 22, so deleting it restores continuity. The gap of object
    // 3 counts as a break but queues nothing.
    assertEquals(Seq(21), results.deleteHistIds)
    // One break falls in each month.
    assertEquals(Map(new DateTime(2019, 3, 1, 0, 0) -> 1, new DateTime(2019, 4, 1, 0, 0) -> 1), results.breaksByMonth)
  }

  @Test def batcherMergesSameStateHistoriesLessThanFiveMinutesApart(): Unit = {
    def h(id: Int, from: Int, to: Int, power: Int = 1, mem: Long = 1024) =
      HistoryFixer2.History("vm1", id, 7, mem, power, ts(from), ts(to))
    val batches = new HistoryFixer2.Batcher().findBatches("vm1", Seq(
      h(1, 0, 60), h(2, 61, 120), h(3, 122, 180),  // gaps of 1 and 2 minutes: one run
      h(4, 185, 240),                             // exactly 5 minutes later: a new run starts
      h(5, 241, 300, power = 2),                  // other power state
      h(6, 301, 360, power = 2, mem = 2048),      // other memory
      h(7, 350, 400, power = 2, mem = 2048)))     // overlapping
    // Only the first run forms a batch: rows 1 and 2 are deleted into row 3, with gaps of 60 and
    // 120 seconds. Every other row stands alone.
    assertEquals(List((List(1, 2), 3, List(60, 120))),
      batches.map(b => (b.delVmHistIds.toList, b.lastHistId, b.gapSecs.toList)).toList)
  }

  @Test def consolidatorJoinsRunsOfEqualAdjoiningHistories(): Unit = {
    def vh(id: Int, vmId: Int, from: Int, to: Int, mem: Long = 1024) =
      new VmHistory().copy(id = id, vmId = vmId, time = ts(from), nextTime = ts(to), powerState = PowerState.On, vmMemSize = mem)
    var deleted = List[Int]()
    var updated = List[VhcUpdate]()
    new VmHistoryConsolidator().consolidate(
      Seq(vh(1, 1, 0, 60), vh(2, 1, 60, 120), vh(3, 1, 120, 180), vh(4, 1, 180, 240, mem = 2048),
        vh(5, 2, 0, 60), vh(6, 2, 61, 120)),
      dels => deleted ++= dels, up => updated :+= up)
    // Rows 2 and 3 equal row 1 and adjoin it, so they are deleted and row 1 now ends at 180. Row 4
    // differs in memory, and VM 2's rows are a minute apart, so neither joins.
    assertEquals(List(2, 3), deleted.sorted)
    assertEquals(List(VhcUpdate(1, ts(180))), updated)
  }
}
