package com.vmware.cloud.usgmtr.model

import java.sql.{ResultSet, Timestamp}

import com.vmware.cloud.usgmtr.db.Db
import com.vmware.cloud.usgmtr.schema.{HistoryRange, RawSql, UmSchema}
import org.joda.time.format.DateTimeFormat
import org.squeryl.PrimitiveTypeMode._

/**
 * Checks the VM histories of the database given as the first argument.
 *
 * With --fix-forevers, every history whose nextTime is FarFuture but which is followed by another history
 * of the same VM gets that following history's time as its nextTime.
 *
 * With --consolidate, the runs of histories that could be merged are reported per VM.
 */
object HistoryFixer2 extends App with HistoryRange {
   val fmt = DateTimeFormat.forPattern("yyyy-MM")


   // With no arguments the database defaults to "usgmtr".
   if (args.length > 2) {
      print("usage: histcheck <database> --fix-forevers")
   } else {
      Db.initialize(args.headOption.getOrElse("usgmtr"))

      transaction {
         // only the first provider is used
         UmSchema.providers.headOption.foreach {
            p =>

               val histories = RawSql.executeQuery(
                  """SELECT
            |  "vcName",
            |  vh.id "vhId",
            |  vh."vmId" "vmId",
            |  "vmMemSize",
            |  "powerState",
            |  time,
            |  "nextTime"
            |FROM "VmHistory" vh
            |  LEFT JOIN "Vm" vm ON vh."vmId" = vm.id
            |
            |ORDER BY "vcName", time
            |""".stripMargin, histFromRs _
               )

               fix(histories)
         }
      }
   }

   def fix(histories: Iterable[History]) {
      // Only the second argument picks the mode; with neither flag, histories are loaded but
      // nothing is printed or changed.
      val fixForevers = args.length >= 2 && args(1) == "--fix-forevers"
      val consolidate = args.length >= 2 && args(1)== "--consolidate"

      // groupBy keeps the query order inside each group, so every VM's histories stay sorted by
      // time as the SQL ORDER BY left them; both modes rely on that.
      val historiesById = histories.groupBy(h => h.vmId)

      val futureTime = FarFuture

      if (consolidate) {
         println(s"VM Name\tHistories\tConsolidations\tDeletions\t% Del\tGap Secs Min\tGap Secs Mean\tGap Secs Max")
      }

      for ((vmId, histsIterable) <- historiesById) {
         val hists = histsIterable.toSeq
         val vcName = hists.head.vcName

         if (fixForevers) {
            (1 until hists.size).foreach {
               histIdx =>
                  val prevHist = hists(histIdx-1)
                  val thisHist = hists(histIdx)

                  // Only a history that has a successor is patched, so a VM's last history keeps
                  // FarFuture.
                  if (prevHist.nextTime == futureTime) {
                     val sql = s"""update "VmHistory" set "nextTime" = '${thisHist.time}' where id = ${prevHist.vmHistId} """
                     println(sql)
                     RawSql.execute(sql)
                  }
            }
         } else if (consolidate) {

            val groupChanges = new Batcher().findBatches(vcName, hists)
            val numDeleted = groupChanges.map {
               batch => batch.delVmHistIds.size
            }.sum
            val numRemaining = hists.size - numDeleted
            val (min, mean, max) = {
               val allGaps = groupChanges.flatMap(_.gapSecs)

               if (allGaps.isEmpty)
                  (0, 0, 0)
               else
                  (allGaps.min, allGaps.sum / allGaps.size, allGaps.max)
            }

            // The group is never empty, so the division is safe; the percentage is truncated, e.g.
            // 3 deleted of 8 gives 37.
            println(s"$vcName\t${hists.size}\t${groupChanges.size}\t$numDeleted\t${numDeleted*100/hists.size}\t$min\t$mean\t$max")
         }
      }

   }

   private def histFromRs(rs: ResultSet) = {
      History(rs.getString("vcName")
         , rs.getInt("vhId")
         , rs.getInt("vmId")
         , rs.getLong("vmMemSize")
         , rs.getInt("powerState")
         , rs.getTimestamp("time")
         , rs.getTimestamp("nextTime"))
   }

   /**
    * The "merging" phase.
    */
   class Batcher {
      /**
       * Milliseconds, compared against Timestamp.getTime differences.
       */
      private val FiveMins = 5 * 60 * 1000

      /*
       * Walks the histories of one VM and collects the runs of consecutive histories that could be merged:
       * a history can be merged into the next one when both have the same power state and memory size and
       * the next one starts at most five minutes after this one ends.
       *
       * Algorithm:
       * - walk histories
       *   - if ok to merge with the next history
       *     - remember the start of the run and the history to delete
       *   - else
       *     - save the run so far, if any, as a group change
       */
      def findBatches(vmName: String, hists: Seq[History]): Iterable[GroupChange] = {
         // scratch fields over the iterations
         var groupChanges = Vector[GroupChange]()
         var delVmIds = Vector[Int]()
         var delVmHistIds = Vector[Int]()
         var gapSecs = Vector[Int]()
         var opFirstStartTime: Option[Timestamp] = None

         if (hists.size < 2)
            return groupChanges

         var lastEndTime: Timestamp = null
         var lastHistIdInRun = hists(0).vmHistId
         var powerStateOfRun = 0

         def createGroupChange() {
            for (firstStartTime <- opFirstStartTime) {
               val groupChange = GroupChange(firstStartTime
                  , lastEndTime
                  , powerStateOfRun
                  , lastHistIdInRun
                  , delVmHistIds
                  , delVmIds
                  , gapSecs
               )

               groupChanges = groupChanges :+ groupChange

               delVmIds = Vector()
               delVmHistIds = Vector()
               gapSecs = Vector()
               opFirstStartTime = None
            }
         }

         for (histIdx <- 1 until hists.size) {
            val h1 = hists(histIdx-1)
            val h2 = hists(histIdx)

            if (okToMerge(h1, h2)) {
               if (opFirstStartTime.isEmpty)
                  opFirstStartTime = Some(h1.time)

               // The earlier history of each mergeable pair is deleted and the later one survives.
               // For A, B and C all mergeable, A and B are deleted, C is kept, and the run spans
               // A.time to C.nextTime.
               delVmHistIds = delVmHistIds :+ h1.vmHistId
               delVmIds = delVmIds :+ h1.vmId
               // The gap is truncated to whole seconds, e.g. 90500 ms gives 90.
               gapSecs = gapSecs :+ ((h2.time.getTime - h1.nextTime.getTime) / 1000).asInstanceOf[Int]
               lastHistIdInRun = h2.vmHistId
               lastEndTime = h2.nextTime
               powerStateOfRun = h1.powerState
            }
            else {
               // This is a no-op when no run is open, so consecutive unmergeable pairs add no
               // group change.
               createGroupChange()
            }
         }

         // in case the last history items were part of a mergeable batch
         createGroupChange()

         groupChanges
      }

      private def okToMerge(prev: History, cur: History): Boolean = {
         val gapMs = cur.time.getTime - prev.nextTime.getTime
         val samePower = cur.powerState == prev.powerState
         val sameVram = cur.vmMemSize == prev.vmMemSize
         // The gap must be non-negative and strictly under five minutes: overlapping histories
         // never merge, and a gap of exactly 300000 ms does not either.
         val ok = gapMs >= 0 && gapMs < FiveMins && samePower && sameVram

         ok
      }
   }

   case class History(vcName: String
                      , vmHistId: Int
                      , vmId: Int
                      , vmMemSize: Long
                      , powerState: Int
                      , time: Timestamp
                      , nextTime: Timestamp)

   case class GroupChange(start: Timestamp, end: Timestamp, powerState: Int, lastHistId: Int, delVmHistIds: Iterable[Int], delVmIds: Iterable[Int], gapSecs: Iterable[Int]) {
      override def toString =
         s"${start}\t$end\t$powerState\t$numConsolidated\t$meanGap"

      /**
       * Counts the deleted histories plus the surviving last one.
       */
      def numConsolidated = delVmHistIds.size + 1

      def meanGap = {
         // Every run built by findBatches holds at least one gap.
         gapSecs.sum / gapSecs.size
      }
   }
}
