/*
 * Runs once: it queries one VM's samples inside a transaction, turns each collection start into
 * epoch minutes, and streams tab-separated rows to two files. Offsets are measured from the first
 * sample and gaps from the previous one. Both writers are closed in the finally block even if the
 * transaction throws.
 */
package com.vmware.cloud.usgmtr.model

import java.io.{File, PrintWriter}

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.db.Db
import com.vmware.cloud.usgmtr.schema.RawSql
import org.apache.log4j.BasicConfigurator
import org.squeryl.PrimitiveTypeMode._

import scalaz.Scalaz.none

/**
 * Reads the samples of a VM ordered by collection start and writes the gaps between consecutive samples to
 * /tmp/gaplengths.txt and the billing memory per minute to /tmp/mem.txt.
 */

object SampleToVmHistoryConverter extends App with Loggable {
  case class Row(vmId: Int, vmBillingMemory: Int, startMin: Long)

  BasicConfigurator.configure() // configure basic console logging

  // This must run before the transaction below, which uses the initialized database.
  Db.initialize("um3134")

  val p = new PrintWriter(new File("/tmp/gaplengths.txt"))

  val pm = new PrintWriter(new File("/tmp/mem.txt"))

  p.println("vmId\tminute\tduration")

  pm.println("minute\tmem")

  try transaction {
    val s = """
        |select "vmId", "vmBillingMemory", c.start t from "Sample" s 
        |left join "Collection" c on s."collectionId" = c.id
        |where "vmId" = 87
        |order by "vmId", t
        |""".stripMargin

    val rowsByVmId = RawSql.executeQuery(s,
      rs => Row(rs.getInt("vmId"),
                rs.getInt("vmBillingMemory"),
                rs.getTimestamp("t").getTime / 1000 / 60)).groupBy(_.vmId)

    for (vmId <- rowsByVmId.keys.toSeq.sorted) yield {

      var opLastMin: Option[Long] = none
      var firstMin: Long = 0
      var numSamples = 0
      var numGaps = 0

      for (row <- rowsByVmId(vmId)) yield {
        numSamples += 1

          // On the first row opLastMin is empty, so only firstMin is set and no gap is checked.
          opLastMin.map { lastMin =>
              val gap = row.startMin - lastMin
              // more than 75 minutes between consecutive samples counts as a gap
              if (math.abs(gap) > 75) {
                numGaps += 1
                logInfo((lastMin, row.startMin, gap))

                // For example, with firstMin 40, lastMin 100 and a row at 190, the gap of 90
                // exceeds 75 and the offset written is 150.
                val minOff = row.startMin - firstMin
                p.println(s"$vmId\t$minOff\t$gap")
              }
          }.getOrElse {
            firstMin = row.startMin
          }
          opLastMin = Some(row.startMin)

        // This is written for every row, with the first row at offset 0.
        pm.println(s"${row.startMin - firstMin}\t${row.vmBillingMemory}")
      }
      logInfo(s"Num gaps: ${numGaps} in ${numSamples} samples")
    }
  } finally {
    p.close()
    pm.close()
  }
}
