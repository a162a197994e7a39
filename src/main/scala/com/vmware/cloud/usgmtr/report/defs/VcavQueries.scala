/*
 * Counts VCAV VM replication records for the report month, filtered by direction and by whether
 * the record is a migration.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.ReportOptions

trait VcavQueries extends QueryHelpers {

  def getVcavVmReplications(ro:ReportOptions, direction: String, isMigration: Boolean): Int = {
    import org.squeryl.PrimitiveTypeMode._
    import com.vmware.cloud.usgmtr.schema.UmSchema._

    // Only the year and month of the start time are matched, so the end time has no effect on the
    // count.
    val q = vcavVmReplications.where(replication => (replication.year === ro.startTime.getYear) and
      (replication.month === ro.startTime.getMonthOfYear) and
      (replication.direction === direction) and
      (replication.isMigration === isMigration))

    q.size
  }
}
