/*
 * Collapses runs of back-to-back VM history rows into one row per run. Within each VM, a row joins
 * the current run when it starts at the run's nextTime and matches its host, power state and
 * memory values. Each finished run of two or more rows passes the absorbed ids to the delete
 * callback, then the first row's widened nextTime to the update callback.
 */
package com.vmware.cloud.usgmtr.model

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.db.Db
import com.vmware.cloud.usgmtr.schema.UmSchema.vmHistories
import org.apache.log4j.BasicConfigurator
import org.squeryl.PrimitiveTypeMode._
import com.vmware.cloud.usgmtr.schema.VmHistory

object VmHistoryConsolidator extends App with Loggable {
  BasicConfigurator.configure()

  Db.initialize("um1315672_34")

  transaction {
    val vmh = from(vmHistories)(h => select(h) orderBy(h.vmId, h.time))
    val hhc = new VmHistoryConsolidator
    hhc.consolidate(vmh,
      dels => {
        logInfo("Deleting " + dels.toSeq.sorted)
        vmHistories.deleteWhere(h => (h.id) in dels)
      },
      up => {
        logInfo(s"Saving ID ${up.id} with new nextTime ${up.newNextTime}")
        vmHistories.update(h =>
          where(h.id === up.id)
            set (h.nextTime := up.newNextTime)
        )
      }
    )
  }
}

case class VhcUpdate(id: Int, newNextTime: Timestamp)

class VmHistoryConsolidator extends Loggable {
  logDebug("Starting")

  Db.initialize("um1315672_34")

  private def inRun(h1: VmHistory, h2: VmHistory): Boolean = {
    h1.nextTime == h2.time &&
      h1.hostId == h2.hostId &&
      h1.powerState == h2.powerState &&
      h1.vmMemRes == h2.vmMemRes &&
      h1.vmMemSize == h2.vmMemSize
  }

  def consolidate(orderedVmHistories: Iterable[VmHistory], delFn: (Iterable[Int]) => Unit, upFn: (VhcUpdate) => Unit) = {
    // groupBy keeps the input order within each VM, so rows stay ordered by time only if the
    // caller sorted them.
    val groupedVmh = orderedVmHistories.groupBy(_.vmId)
    val orderedKeys = groupedVmh.keys.toSeq.sorted

    orderedKeys.foreach(k => {
      val vmhList = groupedVmh(k).toList

      def doPending(del: List[Int], runBegin: VmHistory) = {
        if (del.nonEmpty) {
          delFn(del)
          // The update comes after the delete and only when rows were absorbed, so single-row runs
          // cause no writes.
          upFn(VhcUpdate(runBegin.id, runBegin.nextTime))
        }
      }

      def processList(vmh: List[VmHistory], del: List[Int], runBegin: VmHistory): Unit = {
        vmh match {
          case Nil =>
            // end of line: handle accumulators
            doPending(del, runBegin)

          case head :: tail =>
            // runBegin carries the run's extended nextTime, so the row must start where the whole
            // run ends.
            if (inRun(runBegin, head)) {
              // Collapse into run and keep going
              val list2 = head.id:: del
              // For example, a row with time 1 and nextTime 2 followed by a matching row with time
              // 2 and nextTime 3 gives a run with the first id and nextTime 3.
              val newRunBegin = runBegin.copy(nextTime = head.nextTime)
              processList(tail, list2, newRunBegin)
            } else {
              // Run is broken
              doPending(del, runBegin)
              processList(tail, Nil, head)
            }
        }
      }

      // Groups from groupBy are never empty, so head always exists.
      processList(vmhList.tail, Nil, vmhList.head)
    })
  }

}
