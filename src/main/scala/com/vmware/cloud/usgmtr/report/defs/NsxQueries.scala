/*
 * Turns per-interval VM usage rows from the view built by vhl into NSX usage figures for a report
 * period. The count methods add up interval seconds for VMs whose nsx column matches a numeric
 * type, then divide by the period length to get an average VM count. nsxVmCountByVcId groups such
 * figures by vCenter id. getNsxVMPSRows takes that map and, for each vCenter, looks up its host,
 * the NSX server host and the NSX license to build report rows.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.model._
import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.util.InitParams
import org.squeryl.PrimitiveTypeMode._

trait NsxQueries extends AbstractReport {

  case class NsxVmByVc(vcServerId: Int, nsxAvgVms: Double)
  case class NsxVMPSRow(product: String, nsxHost: String, version: String, licenseKey: String, managedVMs: Double, targetVc: String)

  def nsxVmCount(ro: ReportOptions, nsxType: String): Double = {
    // Maps the type name to its nsx column value; any other name throws a MatchError.
    val nsxT = nsxType match {
      case "NsxEnterprise" => 1
      case "NsxAdvanced" => 2
      case "NsxBase" => 3
    }

    val sql =
      s"""select Sum("intervalSeconds") totalSec from ${vhl(ro, com.vmware.cloud.usgmtr.schema.ReportSettings.get.perVmMemCapMb)} where "nsx" = $nsxT"""

    // Summed seconds over period seconds give average VMs, e.g. 1,209,600 seconds in a
    // 604,800-second period gives 2.0.
    RawSql.executeQuery(sql, res => {
      res.getDouble("totalSec")
    }).sum / ro.secondsInPeriod
  }

  def nsxVmCountMustReportSeparately(ro: ReportOptions, nsxType: String): Double = {
    val nsxT = nsxType match {
      case "NsxEnterprise" => 1
      case "NsxAdvanced" => 2
      case "NsxBase" => 3
    }

    val sql =
      // Same average, but only for VMs whose licenseName matches the vSphere Enterprise or
      // Standard patterns.
      s"""select Sum("intervalSeconds") totalSec from ${vhl(ro, com.vmware.cloud.usgmtr.schema.ReportSettings.get.perVmMemCapMb)} where "nsx" = $nsxT and ("licenseName" like 'VMware vSphere%Enterprise' or "licenseName" like 'VMware vSphere%Standard')"""

    RawSql.executeQuery(sql, res => {
      res.getDouble("totalSec")
    }).sum / ro.secondsInPeriod
  }

  def nsxVmIdsWithAvgtime(ro: ReportOptions, nsxType: Int) = {
    val totalSeconds: Double = ro.secondsInPeriod
    val sql =
      s"""
      select distinct "vmId" v, Sum("intervalSeconds") totalSec from ${vhl(ro, com.vmware.cloud.usgmtr.schema.ReportSettings.get.perVmMemCapMb)}
      where nsx = $nsxType GROUP BY "vmId"
    """

    // Each pair is a vmId and the share of the period that VM was present, e.g. 302,400 of 604,800
    // seconds gives 0.5.
    RawSql.executeQuery(sql, res => (res.getInt("v"), res.getDouble("totalSec") / totalSeconds))
  }

  def nsxVmCountByVcId(ro: ReportOptions, nsxType: Int, calcAvegageValue: Boolean): Map[Int, Seq[NsxVmByVc]] = {
    // In averaging mode t is the period-averaged VM count per vCenter; otherwise t is the number
    // of distinct VMs seen.
    val sql = if (calcAvegageValue)
      s"""select "vcId" v, sum("intervalSeconds")/${ro.secondsInPeriod} t from ${vhl(ro, com.vmware.cloud.usgmtr.schema.ReportSettings.get.perVmMemCapMb)} where "nsx" = $nsxType group by "vcId" """
    else
      s"""select "vcId" v, count(distinct "vmId") t from ${vhl(ro, com.vmware.cloud.usgmtr.schema.ReportSettings.get.perVmMemCapMb)} where "nsx" = $nsxType group by "vcId" """

    RawSql.executeQuery(sql, res => NsxVmByVc(res.getInt("v"), res.getDouble("t")))
      .groupBy(_.vcServerId)
  }

  def getNsxVMPSRows( nsxByVcRows: Map[Int,Seq[NsxVmByVc]], nsxType: String) = {
    var nsxVMPSRows = Set[NsxVMPSRow]()
    var nsxManagedVms = 0.0 // The number of NSX managed VMs associated with this NSX instance
    if(!nsxByVcRows.keys.isEmpty) {
      nsxByVcRows.keys.foreach( k => {
        // get VC hostname for this vCenter and then Get NSX instance Host LicenseKey and Version information
        val vcHost: String = from(vcServers)(vc => where(vc.id === k) select (vc.host)).headOption getOrElse "0.0.0.0"
        val nsxHost: String = from(nsxServers)(n => where(n.vchost === vcHost) select (n.host)).headOption getOrElse "0.0.0.0"
        val nsxLicense = VcCache.getLicenses.filter(_.vcServerId == k).filter(_.entityDisplayName == "NSX for vSphere").toSeq
        // Reset for each vCenter so totals do not carry over from the previous key.
        nsxManagedVms = 0.0
        nsxByVcRows(k).foreach(v => {
          nsxManagedVms = nsxManagedVms + v.nsxAvgVms
        })

        // When fractional bundle units are off, the sum is truncated, e.g. 2.7 becomes 2.
        val adjustedManagedVms = InitParams.bundleUnitsFractionalPart match {
          case false => nsxManagedVms.intValue()
          case _ => nsxManagedVms
        }

        // A vCenter without an NSX license produces no row; otherwise only the first license
        // supplies the version and key.
        if (nsxLicense.length > 0) {
          nsxVMPSRows = nsxVMPSRows + NsxVMPSRow(nsxType, nsxHost, nsxLicense(0).productVersion, nsxLicense(0).key, adjustedManagedVms, vcHost)
        }
      })
    }
    nsxVMPSRows
  }
}
