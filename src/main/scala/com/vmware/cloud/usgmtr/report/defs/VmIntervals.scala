/*
 * Builds VM history intervals for reports from one SQL query over the VM history source joined
 * with customer assignments. Each interval is clipped to the report period and to the current
 * time. Each result row becomes one or two VmInterval values. A row whose customer was assigned
 * inside the interval is split at that moment, with billed vRAM divided by duration. A row whose
 * customer was assigned after the interval ends is reported with no customer. The caller's
 * transformation is applied to every VmInterval, and VmInterval only holds the row values.
 */
package com.vmware.cloud.usgmtr.report.defs

import org.scala_tools.time.Imports._

import scala.collection.mutable

import com.vmware.cloud.usgmtr.schema.PowerState._
import com.vmware.cloud.usgmtr.schema.ConnectionState._
import com.vmware.cloud.usgmtr.util.InitParams.browserReportLimit
import com.vmware.cloud.usgmtr.schema.{ConnectionState, PowerState, ReportSettings, RawSql}
import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.commons.TimeUtil._

case class VmIntervals() extends CustomerSelection with LicenseSelection with NumberFormatting {

  /**
   * Fetches the VM history intervals of the selected period and applies `transformation` to each.
   * A row is split in two when its customer assignment changed within the interval.
   */
  def fetchWithTransformation[T](ro: ReportOptions, transformation: VmInterval => T): Seq[T] = {
    import ro._

    // An interval that started before the report start is clipped to the report start.
    val fromSql = s"""greatest(vhl."intervalStart", '${toTs(startTime)}')"""
    // The end is the earliest of the interval end, the report end and now, so an interval still
    // open is cut at the current time.
    val toSql = s"""least(vhl."intervalEnd", '${toTs(endTime)}', '${DateTime.now}')"""
    val customerIds = customerIdsFromSelection(ro)
    // An empty selection adds no filter. Otherwise the clause starts with "and" and sits right
    // after the join's on condition, so it extends that condition.
    val customerIdWhere = if (customerIds.isEmpty) "" else s"""and cvm."customerId" in (${customerIds.mkString(",")})\n"""
    // Declared as var because a row limit may be appended below.
    var sql = s"""
                select
                vhl."vcId",
                vhl."vcIP",
                vhl."vmId",
                cvm."customerId", cvm."changed",
                vhl."vcName", vhl."guestHostName", vhl."instanceUuid", vhl.moref,
                date_trunc('seconds', ${fromSql}) "from",
                date_trunc('seconds', ${toSql}) "to",
                vhl."vhNextTime" = '3000-01-01' and vhl."hhNextTime" = '3000-01-01' "continues",
                date_trunc('seconds', ${toSql} - ${fromSql}) "interval",
                date_trunc('seconds', changed - ${fromSql}) "intervalwithoutcustomer",
                date_trunc('seconds', ${toSql} - changed) "intervalswithcustomer",
                vhl."connState",
                vhl."powerState",
                vhl."vmMemSize", vhl."vmMemRes",
                capped(vhl."billingMem", ${com.vmware.cloud.usgmtr.schema.ReportSettings.get.perVmMemCapMb}) "cappedBillMem",
                vhl."billedVramMbh",
                vhl."cpuCount",
                vhl."hhName" "hostName", vhl."hhMemSize" "hostMemSizeKb", vhl.nsx, vhl."vrops",
                vhl."vcd", vhl."licenseName"
                from ${vhl(ro, com.vmware.cloud.usgmtr.schema.ReportSettings.get.perVmMemCapMb)}
                left join "CustomerVm" cvm on cvm."vmId" = vhl."vmId"
                ${customerIdWhere}
                order by vhl."vcName", "from" """

    // The browser limit applies only to the VM history report in browse mode; other reports get
    // every row.
    if (ro.browse && ro.repDef.title == VmHistoryReport.title)
      sql += s"limit $browserReportLimit"
    // launch it
    RawSql.executeQueryAndApplyFunctionToElements(sql, rs => {

      // A null string column becomes "" rather than null.
      def readString(name: String) = Option(rs.getString(name)).getOrElse("")
      def readBoolean(name: String) = rs.getBoolean(name)
      def readInt(name: String) = rs.getInt(name)
      def readLong(name: String) = rs.getLong(name)
      def readDouble(name: String) = rs.getDouble(name)
      def readTs(name: String) = new DateTime(rs.getTimestamp(name).getTime)

      val connState = ConnectionState(readInt("connState"))
      val powerState = PowerState(readInt("powerState"))
      // getInt returns 0 for SQL null, so wasNull tells an unassigned VM (empty name) apart from a
      // real customer id 0.
      val custName = rs.getInt("customerId") match {
        case 0 if rs.wasNull => ""
        case id              => cnById(id)
      }
      val tsFrom = readTs("from")
      val tsTo = readTs("to")
      // Duration of the clipped interval in whole seconds, e.g. 10:00 to 11:30 gives 5400.
      val intervalSeconds = (tsTo.millis - tsFrom.millis) / 1000

      // Reads the columns shared by every piece from the current row. Callers pass only what
      // differs between pieces: customer, bounds, continuation, duration and billed vRAM.
      def buildVmi(customerName: String, from: DateTime, to: DateTime, continues: Boolean, intervalSeconds: Long, intervalFormatted: String,
                   billedVramMbh: Double) =
        new VmInterval(
          vcServerId = readInt("vcId"),
          vcHostIP = readString("vcIP"),
          vmId = readInt("vmId"),
          customerName = customerName,
          vcName = readString("vcName"),
          guestHostName = readString("guestHostName"),
          vmMoId = readString("moref"),
          vmInstanceUuid = readString("instanceUuid"),
          from = from, to = to, continues = continues,
          intervalSeconds = intervalSeconds,
          intervalFormatted = intervalFormatted,
          connState = connState,
          powerState = powerState,
          vmMemSize = readLong("vmMemSize"),
          vmMemRes = readLong("vmMemRes"),
          cappedBillMem = readLong("cappedBillMem"),
          billedVramMbh = billedVramMbh,
          cpuCount = readInt("cpuCount"),
          hostName = readString("hostName"),
          hostMemSizeGib = kibiToGibi(readLong("hostMemSizeKb")),
          licenseName = readString("licenseName"),
          nsx = readInt("nsx"),
          vrops = readBoolean("vrops"),
          vcd = readBoolean("vcd"))

      // Collects one element per row, or two when the row is split.
      var result = mutable.ListBuffer[T]()

      // the customer was assigned only after this interval, so the interval belongs to no customer
      if (!custName.isEmpty && readTs("changed") > tsTo)
        // Billed vRAM counts only while the VM is connected and powered on, and is 0 otherwise.
        result += transformation(buildVmi("", tsFrom, tsTo, continues = readBoolean("continues"), intervalSeconds,
          intervalFormatted = readString("interval"),
          billedVramMbh = if (connState == Connected && powerState == On) readDouble("billedVramMbh") else 0))
      // the customer was assigned within this interval: split it and share the billed vRAM proportionally
      else if (!custName.isEmpty && readTs("changed") < tsTo && readTs("changed") > tsFrom) {
        // Example: from 10:00, to 12:00, changed 10:30 gives interval1 = 1800 and interval2 = 5400
        // of intervalSeconds = 7200. A billed 8 MBh then splits into 2 and 6.
        val interval1 = (readTs("changed").millis - tsFrom.millis) / 1000
        val interval2 = (tsTo.millis - readTs("changed").millis) / 1000
        // The customer-less piece ends at the change time, so it never continues past it.
        result += transformation(buildVmi("", tsFrom, readTs("changed"), false, interval1,
          intervalFormatted = readString("intervalwithoutcustomer"),
          billedVramMbh = if (connState == Connected && powerState == On) readDouble("billedVramMbh") / intervalSeconds * interval1 else 0))
        // Only the customer piece carries the row's continuation flag, since it reaches the row's
        // end.
        result += transformation(buildVmi(custName, readTs("changed"), tsTo, continues = readBoolean("continues"), interval2,
          intervalFormatted = readString("intervalswithcustomer"),
          billedVramMbh = if (connState == Connected && powerState == On) readDouble("billedVramMbh") / intervalSeconds * interval2 else 0))
      } else
        // Covers VMs with no customer, and a change time at or before the start or exactly at the
        // end. In all these cases the whole interval goes to custName.
        result += transformation(buildVmi(custName, tsFrom, tsTo, continues = readBoolean("continues"), intervalSeconds, intervalFormatted = readString("interval"),
          billedVramMbh = if (connState == Connected && powerState == On) readDouble("billedVramMbh") else 0))

      result
    })
  }

  /**
   * KiB to GiB rounded to the nearest whole value, e.g. 1572864 KiB is 1.5 and gives 2.
   */
  private def kibiToGibi(k: Long) = (k / 1024.0 / 1024.0).round
}

/**
 * Plain value holder built by fetchWithTransformation. The from, to and intervalSeconds fields
 * describe the clipped and possibly split piece, not the raw history row.
 */
class VmInterval(
  val vcServerId: Int, val vcHostIP: String, val vmId: Int, val customerName: String, val vcName: String, val guestHostName: String,
  val vmMoId: String, val vmInstanceUuid: String, val from: DateTime, val to: DateTime, val continues: Boolean,
  val intervalSeconds: Long, val intervalFormatted: String,
  val connState: ConnectionState.Value, val powerState: PowerState.Value,
  val vmMemSize: Long, val vmMemRes: Long, val cappedBillMem: Long, val billedVramMbh: Double,
  val cpuCount: Int, val hostName: String, val hostMemSizeGib: Long, val licenseName: String, val nsx: Int, val vrops: Boolean, val vcd: Boolean
)
