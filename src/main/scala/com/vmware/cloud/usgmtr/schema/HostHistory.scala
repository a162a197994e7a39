package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import java.sql.Timestamp
import org.squeryl.PrimitiveTypeMode._

object HostHistory extends HistoryRange {
  def apply(
    hostId: Int, time: Timestamp,
    fullName: String, version: String, name: String,
    licenseId: Int, licenseCategoryId: Int,
    memSize: Long, vcd: Boolean) =
    new HostHistory(
      0, hostId, time: Timestamp,
      FarFuture, fullName, version, name,
      licenseId, licenseCategoryId,
      memSize, vcd)
}

case class HostHistory(
    val id: Int,
    val hostId: Int,
    val time: Timestamp,
    val nextTime: Timestamp,
    val fullName: String,
    val version: String,
    val name: String,
    val licenseId: Int,
    val licenseCategoryId: Int,
    val memSize: Long,
    val vcd: Boolean)
  extends KeyedEntity[Int] {

  import UmSchema._

  lazy val license = UmSchema.licenseToHostHistories.right(this)

  private object historyRange extends HistoryRange

  /**
   * Closes the host's current history row (if any) at our time and inserts this row as the new
   * current one, open-ended to FarFuture.
   */
  def add(opAlreadyFoundPrevId: Option[Int] = None, keepPreviousVcdSetting: Boolean = true): Unit = {
    // The open row must be found before the insert, or the new FarFuture row would match too.
    val opPrevId = opAlreadyFoundPrevId orElse {
      // Only the first open row is closed if several exist.
      from(hostHistories)(hh => where(hh.hostId === this.hostId and hh.nextTime === historyRange.FarFuture) select(hh.id)).headOption
    }
    val opPrevVcd = 
      for (
          prevHhId <- opPrevId if keepPreviousVcdSetting;
          prevVcd <- from(hostHistories)(hh => where(hh.id === prevHhId) select(hh.vcd)).headOption)
        yield prevVcd

    // If we found a prev id either way, update its nextTime to be our time
    opPrevId foreach { hid => update(hostHistories)(hh => where(hh.id === hid) set(hh.nextTime := this.time)) }

    // Now insert our current row with nextTime of FarFuture.
    var newRow = this.copy(id = 0, nextTime = historyRange.FarFuture)
    // When keepPreviousVcdSetting is true and a previous row exists, its vcd replaces this row's,
    // so the caller's vcd only takes effect for a host's first row.
    opPrevVcd foreach { prevVcd =>
      newRow = newRow.copy(vcd = prevVcd)
    }
    hostHistories.insert(newRow)
  }

  /**
   * Inserts a copy of this row starting at timeNow, open-ended to FarFuture, without touching
   * any previous row.
   */
  def addUnconnected(timeNow: Timestamp): Unit = {
    // Any existing open row stays open, so the host can end up with two FarFuture rows.
    val newRow = this.copy(id = 0, time = timeNow, nextTime = historyRange.FarFuture)
    hostHistories.insert(newRow)
  }

}
