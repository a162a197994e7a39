package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.schema.UmSchema.{logDebug, vcdDr, vcdServers}
import com.vmware.cloud.usgmtr.schema.RawSql
import com.vmware.cloud.usgmtr.util.InitParams.billingVramCap
import org.squeryl.PrimitiveTypeMode._

trait VcdQueries extends QueryHelpers with LicenseSelection {
  /**
   * VM counts by VCD, as computed by the vm_counts_by_vcd database function
   * for the report's time range and selected licenses.
   */
  def createVmCountsByVcd(ro: ReportOptions) = {
    // Times and license ids are spliced into the SQL text as is; column 1 (Int) keys column 2
    // (Long), and a repeated key keeps the last row.
    RawSql.executeQuery(s"""
      select * from vm_counts_by_vcd('${ro.startTime}', '${ro.endTime}', ${licenseIdsArgFromSelection(ro)}, $billingVramCap)
      """, rs => (rs.getInt(1), rs.getLong(2))).toMap
  }
  
  /**
   * Returns the latest DR VM count (summed per collect time) for each VCD within the specified time range.
   */
  def createDRVmCountsByVcd(ro: ReportOptions) = {
    // Grouping by collect time yields one summed count per VCD per collection.
    val vcdDrMap = join(vcdDr, vcdServers)((dr, vcd) =>
      where(betweenCoRo(dr.collectTime, ro))
      groupBy(dr.vcdId, vcd.host, vcd.version, dr.collectTime)
      compute(sum(dr.numVms))
      on(dr.vcdId === vcd.id)
    ).map(g => VcdDRCount(
      vcdId = g.key._1, vcdHost = g.key._2, vcdVersion = g.key._3, count = g.measures.get, time = g.key._4
    )).groupBy(_.vcdId)
    
    var result = Vector[VcdDRCount]()
    
    // Map iteration order is unspecified, so result order is too.
    for ((_, vcdDrList) <- vcdDrMap) {
      logDebug(vcdDrList)

      // keep only the most recent entry of each group
      result = result :+ vcdDrList.reduceLeft((x, y) => if (x.time.after(y.time)) x else y)
    }
    
    result.toList
  }

  /**
   * Returns the latest DR VM count (maximum per collect time) for each organization within the specified time range.
   */
  def createDRVmCountsByCust(ro: ReportOptions) = {
    // The Scala groupBy is by VCD and organization id, so organizations sharing a name
    // on different VCDs or with different ids keep separate entries.
    val vcdDrCustMap = join(vcdDr, vcdServers)((dr, vcd) =>
      where(betweenCoRo(dr.collectTime, ro))
      groupBy(dr.orgName, dr.orgId, dr.vcdId, dr.collectTime)
      compute(max(dr.numVms))
      on(dr.vcdId === vcd.id)
    ).map(g => VcdDRCust(
      orgId = g.key._2, orgName = g.key._1, count = g.measures.get, time = g.key._4,
      vcdId = g.key._3
    )).groupBy(x => (x.vcdId, x.orgId))

    var result = Vector[VcdDRCust]()

    for ((_, vcdDrCustList) <- vcdDrCustMap) {
      logDebug(vcdDrCustList)

      // keep only the most recent entry of each group
      result = result :+ vcdDrCustList.reduceLeft((x, y) => if (x.time.after(y.time)) x else y)
    }

    result.toList
  }

  case class VcdDRCount(
    vcdId: Int,
    vcdHost: String,
    vcdVersion: String,
    count: Int,
    time: TimestampType
  )
  
  case class VcdDRCust(
    vcdId: Int,
    orgName: String,
    orgId: String,
    count: Int,
    time: TimestampType
  )
}
