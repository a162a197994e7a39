/*
 * Summarizes vCloud Director usage per virtual datacenter over the report period. The rows query
 * joins VDC samples to their server, keeps samples in the options' time range and groups them by
 * host, organization and VDC. For each group it counts distinct days and takes the min, average
 * and max vApp and VM counts.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.schema._
import org.squeryl.PrimitiveTypeMode._
import scalaz.Scalaz._
import com.vmware.cloud.usgmtr.report.{ ReportRow, ReportOptions }
import com.vmware.cloud.usgmtr.report.defs.Headings._

private[report] class VcdSummaryReport(ro: ReportOptions) extends AbstractReport {
  override def shouldSendToVMware() = ro.shouldSendToVMware

  /**
   * Zero-based indexes into headings, so 5 is Days and 11 is Max VMs; every numeric column aligns
   * right.
   */
  override def rightAlignedCols = (5 to 11).toSet

  def headings = Hostname ::
    "Organization Name" ::
    "Organization ID" ::
    "Virtual Datacenter Name" ::
    "Virtual Datacenter ID" ::
    "Days" ::
    "Min vApps" ::
    "Avg vApps" ::
    "Max vApps" ::
    "Min VMs" ::
    "Avg VMs" ::
    "Max VMs" ::
    Nil

  override def rows: Iterable[ReportRow] = {
    case class RowInfo(i: VcdVdcInfo, s: VcdServer)

    // Partially applied so every measure uses the same formatted setting from the options.
    val fnum = fmtNum[Any](ro.formatted) _
    // Formats an optional measure, blank when there is no value
    val f = (numOpt: Option[Any]) => numOpt.map(fnum) | ""

    (join(UmSchema.vcdVdcInfos, UmSchema.vcdServers)((i, s) =>
      where(betweenCoRo(i.time, ro))
        groupBy (s.host, i.orgName, i.orgId, i.vdcName, i.vdcId)
          compute (countDistinct(UmSchema.dateTrunc("day", i.time)),
            min(i.numVapps), avg(i.numVapps), max(i.numVapps),
            min(i.numVms), avg(i.numVms), max(i.numVms))
          orderBy (s.host, i.orgName, i.vdcName)
          on (i.vcdServerId === s.id)))
      .map(gm => {
        val k = gm.key
        val m = gm.measures
        // Cells follow headings order. Host and names pass through getPropertyValue, the two IDs
        // and the day count are used as they are, and the six optional aggregates go through f.
        new ReportRow(getPropertyValue(k._1) ::
          getPropertyValue(k._2) ::
          k._3 ::
          getPropertyValue(k._4) ::
          k._5 ::
          m._1 ::
          f(m._2) ::
          f(m._3) ::
          f(m._4) ::
          f(m._5) ::
          f(m._6) ::
          f(m._7) ::
          Nil)
      })
  }
}

object VcdSummaryReport extends ReportDefinition {
  def title = "vCloud Director Summary"
  def id = 23
  def apply(ro: ReportOptions) = new VcdSummaryReport(AbstractReport.reportOptionsAdjusted(ro))
  override def isSubreport = true
  override def usesCustomers = false
  override def usesLicenseSets = false
  override def usesSingleMonthSelection = true
}
