/*
 * Builds SQL over four license-specific vSAN space-usage table functions, each bounded by the
 * report's start and end timestamps, and turns the results into per-cluster usage averaged over
 * the report period. Each storage query weights used megabytes by interval seconds, divides by the
 * period length and by 1024, and groups VsanRow results by cluster id. getVsanUsageValue totals
 * such a map, and getVsanVmpsRows turns it into VMPS rows by looking up each cluster's vCenter
 * host, name and license. vsanBundleUsageByCustomer applies the same averaging to spans from
 * VsanClusterIntervals.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.schema.RawSql
import com.vmware.cloud.usgmtr.schema.UmSchema.{clusters, vcServers}
import com.vmware.cloud.usgmtr.model.VcCache
import com.vmware.cloud.usgmtr.util.InitParams
import org.squeryl.PrimitiveTypeMode._
import java.text.NumberFormat

trait VsanQueries extends AbstractReport {
  /**
   * The alias at the end must match the column prefix used in the select that embeds this
   * expression.
   */
  private def vsanhl_std(ro: ReportOptions) = s"vsan_space_usage_std_license('${TimeUtil.toTs(ro.startTime)}', '${TimeUtil.toTs(ro.endTime)}') vsanhl_std"
  // std license
  def vsanStorageUsage_std(ro: ReportOptions): Map[Int, Seq[VsanRow]] = {
    val sql =
      // Example: one row of 2048 used MB over 3600 seconds in a 7200-second period adds
      // 2048*3600/7200/1024 = 1.0 to that cluster's sum.
      s"""select vsanhl_std."clusterId" ci, sum(vsanhl_std."usedTotalMb"*vsanhl_std."intervalSeconds"/${ro.secondsInPeriod}/1024) s from ${vsanhl_std(ro)} group by ci"""
    // Because the SQL groups by cluster, each map value holds one row per cluster.
    RawSql.executeQuery(sql, r => VsanRow(r.getInt("ci"), r.getDouble("s"))).groupBy(_.clusterId)
  }

  private def vsanhl_adv(ro: ReportOptions) = s"vsan_space_usage_adv_license('${TimeUtil.toTs(ro.startTime)}', '${TimeUtil.toTs(ro.endTime)}') vsanhl_adv"
  // advanced license
  def vsanStorageUsage_adv(ro: ReportOptions): Map[Int, Seq[VsanRow]] = {
    val sql =
      // Same time-weighted average as the standard query, read from the advanced-license function.
      s"""select vsanhl_adv."clusterId" ci, sum(vsanhl_adv."usedTotalMb"*vsanhl_adv."intervalSeconds"/${ro.secondsInPeriod}/1024) s from ${vsanhl_adv(ro)} group by ci"""
    RawSql.executeQuery(sql, r => VsanRow(r.getInt("ci"), r.getDouble("s"))).groupBy(_.clusterId)
  }

  private def vsanhl_std_with_addon(ro: ReportOptions) = s"vsan_space_usage_std_with_addon('${TimeUtil.toTs(ro.startTime)}', '${TimeUtil.toTs(ro.endTime)}') vsanhl_std_with_addon"
  // std license with storage addon
  def vsanStorageUsage_std_with_addon(ro: ReportOptions): Map[Int, Seq[VsanRow]] = {
    val sql =
      // Same averaging over the standard-with-addon function.
      s"""select vsanhl_std_with_addon."clusterId" ci, sum(vsanhl_std_with_addon."usedTotalMb"*vsanhl_std_with_addon."intervalSeconds"/${ro.secondsInPeriod}/1024) s from ${vsanhl_std_with_addon(ro)} group by ci"""
    RawSql.executeQuery(sql, r => VsanRow(r.getInt("ci"), r.getDouble("s"))).groupBy(_.clusterId)
  }

  private def vsanhl_adv_with_addon(ro: ReportOptions) = s"vsan_space_usage_adv_with_addon('${TimeUtil.toTs(ro.startTime)}', '${TimeUtil.toTs(ro.endTime)}') vsanhl_adv_with_addon"
  // advanced license with storage addon
  def vsanStorageUsage_adv_with_addon(ro: ReportOptions): Map[Int, Seq[VsanRow]] = {
    val sql =
      // Same averaging over the advanced-with-addon function.
      s"""select vsanhl_adv_with_addon."clusterId" ci, sum(vsanhl_adv_with_addon."usedTotalMb"*vsanhl_adv_with_addon."intervalSeconds"/${ro.secondsInPeriod}/1024) s from ${vsanhl_adv_with_addon(ro)} group by ci"""
    RawSql.executeQuery(sql, r => VsanRow(r.getInt("ci"), r.getDouble("s"))).groupBy(_.clusterId)
  }

  /**
   * Cluster IDs which have Vsan historical data for the given time period
   */
  def vsanClusterIds(ro: ReportOptions): Seq[Int] = {
    val sql =
      // Plain union drops duplicates, so a cluster with data under several license types is listed
      // once.
      s"""select vsanhl_std."clusterId" ci from ${vsanhl_std(ro)} union
         |select vsanhl_adv."clusterId" ci from ${vsanhl_adv(ro)} union
         |select vsanhl_std_with_addon."clusterId" ci from ${vsanhl_std_with_addon(ro)} union
         |select vsanhl_adv_with_addon."clusterId" ci from ${vsanhl_adv_with_addon(ro)}""".stripMargin
    RawSql.executeQuery(sql, r => r.getInt("ci"))
  }

  // Vsan cluster history table expression for the report period
  def chl(ro: ReportOptions) = s"vsan_cluster_history('${TimeUtil.toTs(ro.startTime)}', '${TimeUtil.toTs(ro.endTime)}') chl"

  // Get vsan usage value from DB rows
  def getVsanUsageValue(usageRows: Map[Int, Seq[VsanRow]]): Double = {
    // Adds every row of every cluster into one total, and an empty map yields 0.
    var vsanUsageValue: Double = 0
    usageRows.keys.foreach(k => {
      usageRows(k).foreach(v => {
        vsanUsageValue += v.vsanStorage
      })
    })
    vsanUsageValue
  }

  /**
   * Vsan Bundle usage.
   * This returns vsan cluster usage by customer
   * @return A Map of customer name - Vsan usage averaged over the report period
   */
  def vsanBundleUsageByCustomer(ro: ReportOptions, reportClass: String): Map[String, Double] = {
    // Spans are bucketed by customer, so each customer gets one averaged value.
    val vsanRowsByCustomer = new VsanClusterIntervals().fetch(ro, reportClass).groupBy(_.customer)
    vsanRowsByCustomer.map {
      case (customer, spans) =>
        var usageByCustomer: Double = 0
        spans.foreach(s => {
          usageByCustomer += s.vsanUsedMb * s.intervalSecs
        })
        // Example: spans of 1024 MB for 1800 s and 2048 MB for 1800 s in a 3600 s period give
        // (1843200+3686400)/1024/3600 = 1.5.
        usageByCustomer = usageByCustomer / 1024 / ro.secondsInPeriod
        customer -> usageByCustomer
    }
  }

  /**
   * One formatter serves every row; it keeps at most eight fraction digits and uses the default
   * locale's separators.
   */
  private val usageFormat = NumberFormat.getInstance()
  usageFormat.setMaximumFractionDigits(8)

  /**
   * Get Vsan rows for VMPS report
   * @param usageRows Vsan Usage rows
   */
  def getVsanVmpsRows(usageRows: Map[Int, Seq[VsanRow]], vsanReportCategory: String): Set[VsanVMPSRow] = {
    var clusterVsanUsage: Double = 0
    // Rows are collected in a Set, so two clusters producing identical category, host, license and
    // usage text collapse into one row.
    var vsanVmpsRows = Set[VsanVMPSRow]()
    usageRows.keys.foreach(k => {
      // Get VC server ID
      val vcServer = from(clusters)(c => where(c.id === k) select(c.vcServerId)).headOption.getOrElse(-1)
      // Get VSAN cluster name
      val clusName = from(clusters)(c => where(c.id === k and c.vsanEnabled === true) select(c.clusName)).headOption
        .getOrElse("OrphanCluster")
      // Lookup cluster licenses - this will match across multiple vCenters so have to use both vc server id and cluster name
      val clusLic = VcCache.getLicenses.filter(l => l.vcServerId == vcServer && l.entityDisplayName == clusName).toSeq
      // Sum up the storage value to get cluster usage
      clusterVsanUsage = 0
      // The per-cluster total is reset before this loop, so values never carry over between
      // clusters.
      usageRows(k).foreach(v => {
        clusterVsanUsage += v.vsanStorage
      })
      val vcHost = from(vcServers)(v => where(v.id === vcServer) select(v.host)).headOption.getOrElse("0.0.0.0")
      // toInt truncates, so 3.9 becomes 3 when fractional units are turned off.
      val adjustedVsanUsage = if(InitParams.bundleUnitsFractionalPart) clusterVsanUsage else clusterVsanUsage.toInt
      // With no matching license a placeholder version and key are written; otherwise the first
      // matching license is used.
      if (clusLic.isEmpty) {
        vsanVmpsRows = vsanVmpsRows + VsanVMPSRow(vsanReportCategory, vcHost, "......", "xxxxx-xxxxx-xxxxx-xxxxx-xxxxx", usageFormat.format(adjustedVsanUsage))
      } else {
        vsanVmpsRows = vsanVmpsRows + VsanVMPSRow(vsanReportCategory, vcHost, clusLic(0).productVersion, clusLic(0).key, usageFormat.format(adjustedVsanUsage))
      }
    })
    vsanVmpsRows
  }

  /**
   * clusterId is the grouping key and vsanStorage is the time-averaged usage computed in SQL.
   */
  case class VsanRow(clusterId: Int, vsanStorage: Double)
  case class VsanVMPSRow(product: String, hostname: String, version: String, licenseKey: String, vsanUsage: String)
}
