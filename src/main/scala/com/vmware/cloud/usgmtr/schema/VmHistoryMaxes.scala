/*
 * Finds, for each vmId, the largest cpuCount and vmMemSize among the history rows that overlap a
 * time window, and returns them as a map.
 */
package com.vmware.cloud.usgmtr.schema

import com.vmware.cloud.usgmtr.commons.TimeUtil.toTs
import org.scala_tools.time.Imports.DateTime
import org.squeryl.PrimitiveTypeMode._
import scalaz.Scalaz._

/**
 * The peak CPU count and memory size of one VM within the queried window.
 */
case class VmHistoryMaxes(cpuCount: Int, vmMemSize: Long)

object VmHistoryMaxes {

    import UmSchema.vmHistories

    /**
     * Only VMs with at least one overlapping row get a key; Scalaz's ~ turns a None max into 0.
     */
    def apply(fromTime: DateTime, toTime: DateTime): Map[Int, VmHistoryMaxes] = {
        val fromTimeTs = toTs(fromTime)
        // The window is half-open, so a row starting exactly at toTime is left out and one
        // starting at fromTime is kept.
        val toTimeTs = toTs(toTime)

        // histories that start in the range, or started before it and still last into it
        from(vmHistories)(h =>
            where(
                h.time >= fromTimeTs and
                h.time < toTimeTs
                or ((h.time < fromTimeTs) and (h.nextTime > fromTimeTs))
            ) groupBy(h.vmId) compute(max(h.cpuCount),
                max(h.vmMemSize))
        ).map(g => g.key -> VmHistoryMaxes(~g.measures._1, ~g.measures._2)).toMap
    }
}
