/*
 * Scans host and VM history rows for gaps, where a row's start time differs from the previous
 * row's nextTime for the same object, and reports the total and per-month counts. Rows are read
 * ordered by object id and time, grouped per object in check, and walked pairwise. A row that sits
 * inside an otherwise continuous chain is collected for deletion. With --repair, those ids are
 * deleted inside the same transaction that read them.
 */
package com.vmware.cloud.usgmtr.model

import java.sql.{ResultSet, Timestamp}

import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.cloud.usgmtr.db.Db
import com.vmware.cloud.usgmtr.schema.{RawSql, UmSchema}
import org.joda.time.format.DateTimeFormat
import org.scala_tools.time.Imports.DateTime
import org.squeryl.PrimitiveTypeMode._

object HistoryContinuityFixer extends App {
   val fmt = DateTimeFormat.forPattern("yyyy-MM")

   if (args.length > 2) {
      print("usage: histcheck <database> --repair")
   } else {
      Db.initialize(args.headOption.getOrElse("usgmtr"))

      transaction {
         // Only the first provider is printed and checked; with no provider row, nothing runs.
         providers.headOption.foreach { p =>
            println(s"Company: ${p.company}, contact: ${p.contact}")

            val hostResults: Results = {
               val histories = RawSql.executeQuery("select * from \"HostHistory\" order by \"hostId\", time", histFromRs("hostId") _)
               val hosts = UmSchema.hosts.map(mo => MoIdDbId(mo.moId, mo.id))
               check(histories, hosts)
            }

            val vmResults: Results = {
               val histories = RawSql.executeQuery("select * from \"VmHistory\" order by \"vmId\", time", histFromRs("vmId") _)
               val vms = UmSchema.vms.map(mo => MoIdDbId(mo.moId, mo.id))
               check(histories, vms)
            }

            // Adds the VM counts into the host map, summing months present in both.
            val breaksByMonth = vmResults.breaksByMonth.foldLeft(hostResults.breaksByMonth) { case (m, (ym, n)) => m + (ym -> (m.getOrElse(ym, 0) + n)) }
            val sortedAffectedMonths = breaksByMonth.keys.toSeq.sortBy(_.getMillis)
            val fmtBrk = sortedAffectedMonths
               .map {key => (key, breaksByMonth(key))}
               .map {case (yearMonth, numBreaks) => s"${fmt.print(yearMonth)}: $numBreaks"}
            println(s"\nBreaks: Host: ${hostResults.breaks}, VM: ${vmResults.breaks}\n" + fmtBrk.mkString("\n"))

            if (args.length >= 2 && args(1) == "--repair") {
               val deletes = Seq("HostHistory" -> hostResults, "VmHistory" -> vmResults)
               // Tables with nothing to delete are skipped, so an empty IN list is never built.
               for ((table, results) <- deletes if results.deleteHistIds.nonEmpty) {
                  val sql = s"""delete from "$table" where id in (${results.deleteHistIds.mkString(",")})"""
                  println(sql)
                  RawSql.execute(sql)
               }
            }
         }
      }
   }

   case class Results(breaks: Int, breaksByMonth: Map[DateTime, Int], deleteHistIds: Seq[Int])
   case class History(id: Int, hId: Int, time: Timestamp, nextTime: Timestamp)
   case class MoIdDbId(moId: String, dbId: Int)

   /**
    * objectIdName picks the owning object's column, which becomes History.id; the row's own id
    * goes into hId, the value later deleted.
    */
   private def histFromRs(objectIdName: String)(rs: ResultSet): History =
      History(rs.getInt(objectIdName), rs.getInt("id"), rs.getTimestamp("time"), rs.getTimestamp("nextTime"))

   /**
    * Objects with no history, and history whose object id is absent from moIdDbIds, are skipped.
    */
   def check(histories: Iterable[History], moIdDbIds: Iterable[MoIdDbId]): Results = {
      val historiesById = histories.groupBy(_.id)

      var breaksByMonth = Map[DateTime, Int]().withDefaultValue(0)
      var breaks = 0
      var delIds = Vector[Int]()

      sortOnMoIdNum(moIdDbIds) foreach { moIdDbId =>
         historiesById.get(moIdDbId.dbId).map(_.toVector).foreach { hists =>
            var histIdx = 1    // skip checking the first one

            while (histIdx < hists.size) {
               val prevHist = hists(histIdx - 1)
               val thisHist = hists(histIdx)
               // Every mismatch counts as a break even when nothing is deleted, including when a
               // following row exists but does not close the gap.
               if (thisHist.time != prevHist.nextTime) {
                  if (histIdx + 1 < hists.size) {
                     val nextHist = hists(histIdx + 1)
                     // For example, if prev ends at 10:00, this starts at 10:05 and next starts at
                     // 10:00, this row is marked extra; the added step makes the next pass compare
                     // next with the row after it.
                     if (prevHist.nextTime == nextHist.time) {
                        println("Extra row found: " + thisHist)
                        delIds :+= thisHist.hId
                        histIdx += 1  // skip over spurious history record
                     }
                  } else {
                     println("Break in continuity that can't be repaired automatically: " + prevHist + " " + thisHist)
                  }
                  breaks += 1

                  // Track the beginning of each affected month
                  val ym = new DateTime(thisHist.time).monthOfYear().roundFloorCopy()
                  breaksByMonth += ym -> (breaksByMonth(ym) + 1)
               }
               histIdx += 1
            }
         }
      }

      Results(breaks, breaksByMonth, delIds)
   }

   // Orders by the numeric suffix of the managed object id
   private def sortOnMoIdNum(items: Iterable[MoIdDbId]): Seq[MoIdDbId] = items.toSeq.sortBy(_.moId.split("-").last.toInt)
}
