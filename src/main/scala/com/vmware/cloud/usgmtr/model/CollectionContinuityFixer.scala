/*
 * Reads the ok rows of the Collection table in id order, groups them by vcServerId, and prints per
 * server the runs of rows whose start time rises and each row that breaks that rise. All of this
 * happens inside one transaction, and only when a provider row exists.
 */
package com.vmware.cloud.usgmtr.model

import com.vmware.cloud.usgmtr.db.Db
import com.vmware.cloud.usgmtr.schema.RawSql._
import org.postgresql.util.PSQLException

import java.sql.ResultSet
import java.text.NumberFormat
import org.squeryl.PrimitiveTypeMode._
import com.vmware.cloud.usgmtr.schema.UmSchema.providers

object CollectionContinuityFixer extends App{

  // Accepts one or two arguments, and the first names the database.
  if (args.length > 2 || args.length < 1) {
    print("usage: program-name <database> --repair")
  } else {
    Db.initialize(args.headOption.getOrElse("usgmtr"))
    transaction {

      providers.headOption foreach { p =>
        println(s"Company: ${p.company}, contact: ${p.contact}")

        val collections = executeQuery("""select * from "Collection" where ok = true order by id""", histFromRs)

        val byVc = collections.groupBy(_.vcServerId)
        val fmt = NumberFormat.getIntegerInstance
        for (vcServerId <- byVc.keys.toSeq.sorted) {
          val cols: Seq[Col] = byVc(vcServerId)
          println(s"VC $vcServerId")
          // Starting at 0 makes the first row of each server count as correct, since any start
          // after the epoch exceeds it.
          var prevTime = 0L
          var conseqCorrect: Int = 0
          def showCorrect() = {
            if (conseqCorrect > 0) println(s"${fmt.format(conseqCorrect)} in a row correct")
          }
          // count runs of collections with increasing start times, print those that break the order
          for (col <- cols) {
            val curTime = col.start.getTime
            if (curTime > prevTime) {
              conseqCorrect += 1
            } else {
              showCorrect()
              conseqCorrect = 0
              println(col)
            }
            prevTime = curTime
          }
          showCorrect()
        }
      }
    }
  }

  case class Col(id: Int, vcServerId: Int, start: java.sql.Timestamp)
  private def histFromRs(rs: ResultSet): Col = {

    // Rows whose vcServerId cannot be read are grouped under server 0.
    val vcServerId = try {
      rs.getInt("vcServerId")
    } catch {
      case x: PSQLException =>
        // column could not be read
        0
    }

    Col(
      id = rs.getInt("id"),
      vcServerId = vcServerId,
      start = rs.getTimestamp("start")
    )
  }
}
