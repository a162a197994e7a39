/*
 * Builds vSAN cluster usage intervals from one SQL query over cluster history rows, turning each
 * row into one or two interval records. fetch clips every history row to the report window and to
 * the present, optionally narrows it by selected customers and by a vSAN feature class, then
 * splits a row where the cluster's customer assignment falls inside it. Customer names come from
 * the inherited cnById, and the history source comes from chl(ro).
 */
package com.vmware.cloud.usgmtr.report.defs

import java.sql.ResultSet

import com.vmware.cloud.usgmtr.schema.RawSql
import com.vmware.cloud.usgmtr.commons.TimeUtil
import org.scala_tools.time.Imports._
import com.vmware.cloud.usgmtr.report.ReportOptions
import scala.collection.mutable.ListBuffer

case class VsanClusterIntervals() extends AbstractReport with VsanQueries with CustomerSelection  {
  override def headings: List[Nothing] = {
    List()
  }
  
  /**
   * One reported span of a cluster. customer is blank when no customer owns it. intervalSecs is
   * computed from the clipped timestamps, while intervalFormatted is the database's text for the
   * same span.
   */
  case class VsanClusterInterval(vcHost:String,
                                 vsanCluster:String,
                                 customer:String,
                                 vsanLicense:Int,
                                 vsanUsedMb:Long,
                                 from:DateTime,
                                 to:DateTime,
                                 intervalSecs:Long,
                                 intervalFormatted:String,
                                 deDup:Boolean,
                                 erasureCoding:Boolean,
                                 stretchedCluster:Boolean,
                                 iopsLimit:Boolean) {
  }

  /**
    * @param reportClass one of the vSAN space usage headings; any other value selects all clusters
    */
  def fetch(ro: ReportOptions, reportClass: String = ""): Seq[VsanClusterInterval] = {
    // These are SQL expressions, not values. The start is the later of the row start and the
    // report start; the end is the earliest of the row end, the report end and now. For example, a
    // row from 09:00 to 13:00 in a 10:00–12:00 report becomes 10:00–12:00.
    val from = s"""greatest(chl."startTime", \'${TimeUtil.toTs(ro.startTime)}\')"""
    val to = s"""least(chl."endTime", \'${TimeUtil.toTs(ro.endTime)}\', \'${DateTime.now}\')"""

    val customerIds = customerIdsFromSelection(ro)
      
    // customer selection
    val customerIdWhere = {
      // An empty selection adds nothing. Otherwise the text lands in the on condition of the
      // CustomerCluster left join, so it limits which assignments are joined.
      if(!customerIds.isEmpty) {
        s"""and cuclu."customerId" in (${customerIds.mkString(",")})\n"""
      } else ""
    }

    // Deduplication or erasure coding marks the advanced classes, and a stretched cluster or an
    // IOPS limit marks the add-on classes. Any other reportClass, including the default empty
    // string, adds no where clause.
    val inReportClass = {
      if (reportClass == Headings.VsanSpaceUsageStd) {
        """where chl."deDupEnabled" = false and chl."erasureCoding" = false and chl."stretchedClusterEnabled" = false and chl."iopsLimitUsed" = false"""
      }
      else if (reportClass == Headings.VsanSpaceUsageStdAddon) {
        """where chl."deDupEnabled" = false and chl."erasureCoding"= false and (chl."stretchedClusterEnabled" = true or chl."iopsLimitUsed" = true)"""
      }
      else if (reportClass == Headings.VsanSpaceUsageAdv) {
        """where (chl."deDupEnabled" = true or chl."erasureCoding" = true) and chl."stretchedClusterEnabled" = false and chl."iopsLimitUsed" = false"""
      }
      else if (reportClass == Headings.VsanSpaceUsageAdvAddon) {
        """where (chl."deDupEnabled" = true or chl."erasureCoding" = true) and (chl."stretchedClusterEnabled" = true or chl."iopsLimitUsed" = true)"""
      }
      else ""
    }

    // The three interval columns are computed in SQL so each split piece can carry its own
    // formatted length. Rows are ordered by host, cluster and start.
    val sql = s"""
          select vc."host" vchost, clu."clusName" clus, cuclu."customerId", cuclu."changed", chl."vsanLicCategory" lic,
          chl."usedTotalMb" du, date_trunc('seconds', $from) "from", date_trunc('seconds', $to) "to",
          date_trunc('seconds', $to - $from) "interval",
          date_trunc('seconds', cuclu."changed" - $from) "intervalwithoutcustomer",
          date_trunc('seconds', $to - cuclu."changed") "intervalwithcustomer",
          chl."deDupEnabled" fdd, chl."erasureCoding" fec, chl."stretchedClusterEnabled" fsc,
          chl."iopsLimitUsed" fil
          from ${chl(ro)}
          join "VcServer" vc on vc."id" = chl."vcServerId"
          join "Cluster" clu on clu."id" = chl."clusterId"
          left join "CustomerCluster" cuclu on cuclu."clusterId" = chl."clusterId"
          $customerIdWhere
          ${inReportClass}
          order by vc."host", clu."clusName", "from"
       """

    // str turns SQL NULL into an empty string, so interval text and names are never null.
    def ts(name: String, rs: ResultSet): DateTime = new org.joda.time.DateTime(rs.getTimestamp(name).getTime)
    def str(name: String, rs: ResultSet): String = Option(rs.getString(name)).getOrElse("")

    RawSql.executeQueryAndApplyFunctionToElements(sql, rs => {
      val from = ts("from", rs)
      val to = ts("to", rs)

      // getInt returns 0 for SQL NULL, so wasNull tells a missing assignment, which gives "", from
      // a real id.
      val custName = rs.getInt("customerId") match {
        case x if x != 0 || !rs.wasNull => cnById(x)
        case _ => ""
      }
      // Whole seconds, truncated. For example, 10:00 to 12:00 gives 7200.
      val intervalSecs = ( to.millis - from.millis) / 1000
      var result = new ListBuffer[VsanClusterInterval]()

      def defaultInterval = VsanClusterInterval(
        str("vchost", rs),
        str("clus", rs),
        custName,
        rs.getInt("lic"),
        rs.getLong("du"),
        from,
        to,
        intervalSecs,
        str("interval", rs),
        rs.getBoolean("fdd"),
        rs.getBoolean("fec"),
        rs.getBoolean("fsc"),
        rs.getBoolean("fil")
      )

      // cluster was assigned to the customer only after this interval
      if (!custName.isEmpty && ts("changed", rs) > to) {
        // The assignment takes effect only after this span ends, so the whole span is reported
        // without a customer.
        val vci : VsanClusterInterval = VsanClusterInterval(
          str("vchost" , rs),
          str("clus", rs),
          "",
          rs.getInt("lic"),
          rs.getLong("du"),
          from,
          to,
          intervalSecs,
          str("interval", rs),
          rs.getBoolean("fdd"),
          rs.getBoolean("fec"),
          rs.getBoolean("fsc"),
          rs.getBoolean("fil")
        )
        result.append(vci)
      }
      // cluster have changed owner during this interval period
      else if (!custName.isEmpty && ts("changed", rs) < to &&  ts("changed", rs) > from) {
        // For example, with from at 10:00, a change at 10:30 and to at 12:00, this gives 1800
        // seconds unowned and 5400 seconds owned.
        val intervalSecs1 =  (ts("changed", rs).millis - from.millis) / 1000
        val intervalSecs2 = (to.millis - ts("changed", rs).millis ) / 1000
        val vci1 : VsanClusterInterval = VsanClusterInterval(
          str("vchost", rs),
          str("clus", rs),
          "",
          rs.getInt("lic"),
          rs.getLong("du"),
          from,
          ts("changed", rs),
          intervalSecs1,
          str("intervalwithoutcustomer", rs),
          rs.getBoolean("fdd"),
          rs.getBoolean("fec"),
          rs.getBoolean("fsc"),
          rs.getBoolean("fil")
        )
        val vci2 : VsanClusterInterval = VsanClusterInterval(
          str("vchost", rs),
          str("clus", rs),
          custName,
          rs.getInt("lic"),
          rs.getLong("du"),
          ts("changed", rs),
          to,
          intervalSecs2,
          str("intervalwithcustomer", rs),
          rs.getBoolean("fdd"),
          rs.getBoolean("fec"),
          rs.getBoolean("fsc"),
          rs.getBoolean("fil")
        )
        result.append(vci1)
        result.append(vci2)
      }
      else {
        // This covers no customer, a change at or before from, or a change exactly at to. The row
        // is kept whole, with custName.
        val vci : VsanClusterInterval = defaultInterval
        result.append(vci)
      }
      // Each row yields one or two intervals in time order.
      result
    })
  }

}
