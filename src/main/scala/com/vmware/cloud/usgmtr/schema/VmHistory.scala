package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.db.Helpers
import com.vmware.cloud.usgmtr.schema.UmSchema.vmHistories
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.annotations.ColumnBase
import org.squeryl.KeyedEntity

import scala.annotation.meta.field
import scalaz.Scalaz._

case class VmHistory(
    id:                 Int,
    vmId:               Int,
    time:               Timestamp,
    nextTime:           Timestamp,
    hostId:             Int,
    connState:          ConnectionState.Value,
    powerState:         PowerState.Value,
    vmMemSize:          Long,
    vmMemRes:           Long,
    @(ColumnBase @field)(length = 1000)
    guestFullName:      Option[String],
    cpuCount:           Int,
    vrops:              Boolean,
    nsxUsageLicense:    Int)
  extends KeyedEntity[Int] with Helpers {

  def this() = this(0, 0, null, null, 0, ConnectionState.Connected, PowerState.On, 0, 0, None, 0, false, 0)

  private object historyRange extends HistoryRange

  // This sits on top of addCurrent() and closes the previous open-ended record first.

  def add(): Unit = {
    // Must run before the insert: afterwards the new row would also match the open-ended lookup
    // and could be the one closed.
    VmHistory.updatePreviousIfFarFuture(vmId, time)
    addCurrent()
  }

  // This adds the object to the DB as the current (open-ended) record.

  def addCurrent(keepPreviousVropsSetting: Boolean = false): Unit = {

    // id 0 lets the insert assign a new id; FarFuture marks the row as open-ended.
    var newRow = this.copy(id=0, nextTime=historyRange.FarFuture)

    // Optionally carry the vrops setting over from the VM's current record.
    if (keepPreviousVropsSetting) {
      // update new history obj with latest vrops setting
      val opPrevId: Option[Int] = from(vmHistories)(vh =>
        where(vh.vmId === this.vmId and vh.nextTime === historyRange.FarFuture)
          select vh.id).headOption
      val opPrevVrops = opPrevId.flatMap(prevVhId=> {
            from(vmHistories)(vh => where(vh.id === prevVhId) select vh.vrops).headOption.map(prevVrops => prevVrops) })
      opPrevVrops.foreach(prevVrops => newRow = newRow.copy(vrops = prevVrops))
    }

    val lid = trySql(vmHistories.insert(newRow))
    VmLatest.set(this.vmId -> lid)
  }

}

object VmHistory extends HistoryRange {

  // Closes the VM's current record at the given time
  def markVmDeleted(vmId: Int, time: Timestamp): Unit = {
    updatePreviousIfFarFuture(vmId, time)
  }

  // we only update previous if it was a FarFuture entry
  private def updatePreviousIfFarFuture(vmId: Int, time: Timestamp): Unit = {
    val opPrevId: Option[Int] = from(vmHistories)(h => where(h.vmId === vmId and h.nextTime === FarFuture)
      select h.id orderBy h.time.desc).page(0, 1).headOption
    opPrevId.foreach(hid => update(vmHistories)(h => where(h.id === hid) set(h.nextTime := time)))
  }

}

object PowerState extends Enumeration {
  val On        = Value(1)
  val Off       = Value(2)
  val Suspended = Value(3)
}

object PowerStateAbbrev {
  /**
   * Keeps the first four characters, e.g. Suspended gives "Susp" and On stays "On".
   */
  def apply(state: PowerState.Value) = state.toString.take(4)
}

object ConnectionState extends Enumeration {
  val Connected     = Value(1)
  val Disconnected  = Value(2)
  val Orphaned      = Value(3)
  val Inaccessible  = Value(4)
  val Invalid       = Value(5)
}

object ConnStateAbbrev {
  /**
   * Indexed by id - 1, so the enumeration ids must stay contiguous from 1 and match this order;
   * Connected maps to an empty abbreviation.
   */
  val abbrevs = Seq("", "Disc", "Orph", "Inac", "Inv")
  def apply(state: ConnectionState.Value) = abbrevs(state.id - 1)
}
