/*
 * Builds the single-month "Monthly Usage Units" subreport, with one row per product and unit of
 * measure holding that month's usage figure. The companion object registers the report and adjusts
 * the options before the class is built. The class mixes in query traits that supply the
 * per-product counts, and rows turns each count into an optional row. Zero counts become None and
 * are dropped by the final flatten. BundleUnitsFormatting turns a figure into either a raw number
 * or a locale-formatted string, cutting or rounding it to whole units unless an init parameter
 * allows fractions.
 */
package com.vmware.cloud.usgmtr.report.defs

import java.text.NumberFormat

import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.model.VrOps
import com.vmware.cloud.usgmtr.report.defs.AbstractReport.reportOptionsAdjusted
import com.vmware.cloud.usgmtr.report.defs.Headings._
import com.vmware.cloud.usgmtr.report._
import com.vmware.cloud.usgmtr.schema.Products
import com.vmware.cloud.usgmtr.util.InitParams
import org.scala_tools.time.Imports._

object MonthlyUsageUnitsReport extends ReportDefinition {
  override def title = "Monthly Usage Units"

  override def id = 5

  /**
   * Options go through reportOptionsAdjusted before the constructor runs, so the class only ever
   * sees the adjusted options.
   */
  def apply(ro: ReportOptions) = new MonthlyUsageUnitsReport(reportOptionsAdjusted(ro))

  override def isSubreport = true
  override def usesCustomers = false
  override def usesLicenseSets = false
  override def usesSingleMonthSelection = true
}

private[report] class MonthlyUsageUnitsReport(ro: ReportOptions)
    extends AbstractReport
    with SrmQueries
    with VcopsQueries
    with VcacQueries
    with VcdQueries
    with DaasQueries
    with BundleQueries
    with BundleUnitsFormatting
    with NsxQueries
    with SeparateProducts
    with VsanQueries
    with VcavQueries {
  override def shouldSendToVMware(): Boolean = ro.shouldSendToVMware

  def headings = {
    List(Headings.Product, Hostname, Version, VcUuid, UnitToMeasure, UnitsToBeReported)
  }

  /**
   * Index 5 is zero-based and points at UnitsToBeReported, the sixth heading; all other columns
   * stay left-aligned.
   */
  override def rightAlignedCols = Set(5)

  /**
   * Output order is fixed by the concatenation below: SRM, vROps managed, vROps unmanaged, vRA,
   * vCD DR, vCloud Availability C2C/C2V/V2C, NSX, DaaS, vSAN, new bundles, then old bundles.
   */
  override def rows: Iterable[ReportRow] = {
    // The formatted flag is applied up front, so fnum is a Double-to-Any formatter; it is the
    // default for rows that don't pass formatBundleUnits.
    val fnum = fmtNum[Any](ro.formatted) _

    // The row has six cells to match headings, with host, version and vcuuid left blank; exactly
    // zero gives None so the row disappears after flatten.
    def createRow(product: String, unit: String, units: Double, formatter: Double => Any = fnum) = {
      if (units == 0)
        None
      else
        Some(new ReportRow(List(product, "", "", "", unit, formatter(units))))
    }

    // Same zero rule as createRow, but fills the host, version and vcuuid columns for rows tied to
    // one server.
    def createRowNew(product: String, host: String, version: String, vcuuid: String, unit: String, units: Double, formatter: Double => Any = fnum) = {
      if (units == 0)
        None
      else
        Some(new ReportRow(List(product, host, version, vcuuid, unit, formatter(units))))
    }

    // Full count when the product is reported separately, otherwise only the part that must be reported separately
    def ifNsxSeparate(product: Products.Value, productName: String, count: () => Double, countSeparateReport: () => Double) = {
      // For example, if NSX isn't a separate product, the sum is 40 and the must-report part is 5,
      // the row shows 5. If that part is 0, there is no row.
      if(separateProductIds.contains(product.id))
        createRow(productName, AvgVmCount, count.apply(), formatBundleUnits(ro.formatted)_)
      else if(countSeparateReport.apply() > 0)
        createRow(productName, AvgVmCount, countSeparateReport.apply(), formatBundleUnits(ro.formatted)_)
      else
        None
    }

    val vcopsRows = for (ed <- vmCountsByVcopsLicenseName(ro))
      yield createRow(VrOps.productName(ed.licenseName) + " (managed)", AvgVmCount, ed.count, formatBundleUnits(ro.formatted)_)
    val unMonitoredVmCountsByVrops = for (ed <- vmCountsByUnMonitoredVcServerId(ro))
      yield createRowNew(VrOps.productName(ed.vropsLicense)  + " (unmanaged)", getPropertyValue(ed.vropsHost), ed.vropsVersion, ed.vcuuId, AvgVmCount, ed.count, formatBundleUnits(ro.formatted)_)
    val drVmCountsByVcd = for (ed <- createDRVmCountsByVcd(ro))
      yield createRowNew(Headings.vCAVName, getPropertyValue(ed.vcdHost), ed.vcdVersion, "", UnitsToReport.ValueToString(UnitsToReport.ProtectedVms), ed.count)
    val vcacRows = for (edr <- vcacRowsByEdition(ro))
      yield createRow(s"$Vcac ${edr.edition}", "Managed VMs", edr.maxValue)
    // Only entries with an empty tenant are kept.
    val daasMaxes = daasQuotaMaxes(ro).filter(_.tenant.isEmpty)
    // Each kept entry gives two optional rows, the VDI desktop quota and the RDSH session quota,
    // and zeros drop out as usual.
    val daasRows = daasMaxes.flatMap { dm =>
      val vdiRow = createRow(DaasVdiSku, DaasVdiDesc, dm.desktopQuota)
      val rdshRow = createRow(DaasRdshSku, DaasRdshDesc, dm.sessionQuota)
      Seq(vdiRow, rdshRow)
    }
    // A named flag, so each of the six calls below reads as protection (false) or migration (true)
    // for one direction.
    val isMigration = true
    val c2cProtections = getVcavVmReplications(ro, C2CAbr, !isMigration)
    val c2cMigrations = getVcavVmReplications(ro, C2CAbr, isMigration)
    val v2cProtections = getVcavVmReplications(ro, V2CAbr, !isMigration)
    val v2cMigrations = getVcavVmReplications(ro, V2CAbr, isMigration)
    val c2vProtections = getVcavVmReplications(ro, C2VAbr, !isMigration)
    val c2vMigrations = getVcavVmReplications(ro, C2VAbr, isMigration)
    val vCloudAvailabilityC2CProtectionsRow = createRow(s"$VCloudAvailability $C2C $Protections", UnitsToReport.ValueToString(UnitsToReport.ProtectedVms), c2cProtections)
    val vCloudAvailabilityC2CMigrationsRow = createRow(s"$VCloudAvailability $C2C $Migrations", UnitsToReport.ValueToString(UnitsToReport.ProtectedVms), c2cMigrations)
    val vCloudAvailabilityV2CProtectionsRow = createRow(s"$VCloudAvailability $V2C $Protections", UnitsToReport.ValueToString(UnitsToReport.ProtectedVms), v2cProtections)
    val vCloudAvailabilityV2CMigrationsRow = createRow(s"$VCloudAvailability $V2C $Migrations", UnitsToReport.ValueToString(UnitsToReport.ProtectedVms), v2cMigrations)
    val vCloudAvailabilityC2VProtectionsRow = createRow(s"$VCloudAvailability $C2V $Protections", UnitsToReport.ValueToString(UnitsToReport.ProtectedVms), c2vProtections)
    val vCloudAvailabilityC2VMigrationsRow = createRow(s"$VCloudAvailability $C2V $Migrations", UnitsToReport.ValueToString(UnitsToReport.ProtectedVms), c2vMigrations)

    // One row per vSAN edition and add-on combination, each in average billed GB and each dropped
    // when its usage is zero.
    val vsanRowsStd = createRow(VsanSpaceUsageStd, AvgBilledVsanGb, getVsanUsageValue(vsanStorageUsage_std(ro)), formatBundleUnits(ro.formatted)_)
    val vsanRowsAdv = createRow(VsanSpaceUsageAdv, AvgBilledVsanGb, getVsanUsageValue(vsanStorageUsage_adv(ro)), formatBundleUnits(ro.formatted)_)
    val vsanRowsStdAddon = createRow(VsanSpaceUsageStdAddon, AvgBilledVsanGb, getVsanUsageValue(vsanStorageUsage_std_with_addon(ro)), formatBundleUnits(ro.formatted)_)
    val vsanRowsAdvAddon = createRow(VsanSpaceUsageAdvAddon, AvgBilledVsanGb, getVsanUsageValue(vsanStorageUsage_adv_with_addon(ro)), formatBundleUnits(ro.formatted)_)

    val brs =
      for {
        rs <- bundleRows(ro).values
        r <- rs
      } yield {
        // From the new-bundle start time on (the month it begins included); each bundle row before
        // it becomes None.
        if (!ro.startTime.isBefore(TimeUtil.newBundleStartTime(InitParams.newBundleBeginDate()).millis)) {
          // The bundle name is filled into the BundleNew heading pattern; the value is the
          // bundle's average billed RAM GB.
          createRow(Headings.BundleNew.format(r.bundle.name), AvgBilledRamGb, r.average, formatBundleUnits(ro.formatted)_)
        } else {
          None
        }
      }

    // When the month starts at or after the old-bundle end time, the old-bundle query is skipped
    // entirely.
    val brsOldBundles =
      if(ro.startTime.isBefore(TimeUtil.oldBundleEndTime(InitParams.oldBundleEolDate()).millis)) {
        (for {
          rs <- bundleRows(ro, false, 1).values
          r <- rs
        } yield {
          // This test repeats the outer condition, so inside this branch every old-bundle row goes
          // through createRow.
          if (ro.startTime.isBefore(TimeUtil.oldBundleEndTime(InitParams.oldBundleEolDate()).millis)) {
            createRow(Headings.BundleOld.format(r.bundle.name), AvgBilledRamGb, r.average, formatBundleUnits(ro.formatted)_)
          } else {
            None
          }
        }).toSeq
      }
      else{
        // Seq(None) rather than an empty Seq keeps the element type Option[ReportRow]; flatten
        // removes it.
        Seq(None)
      }

    // All three NSX editions add up into one count, which is reported under the NsxEnterprise
    // product row through ifNsxSeparate.
    val nsxVmCountSum = nsxVmCount(ro, "NsxEnterprise")+nsxVmCount(ro, "NsxAdvanced")+nsxVmCount(ro, "NsxBase")
    val nsxVmCountMustReportSeparatelySum = nsxVmCountMustReportSeparately(ro, "NsxEnterprise")+nsxVmCountMustReportSeparately(ro, "NsxAdvanced")+nsxVmCountMustReportSeparately(ro, "NsxBase")

    (Seq(
      createRow(Headings.Srm, UnitsToReport.ValueToString(UnitsToReport.ProtectedVms), numProtectedVms(ro).toDouble)
    ) ++
    vcopsRows ++  unMonitoredVmCountsByVrops ++ vcacRows ++ drVmCountsByVcd ++ Seq(vCloudAvailabilityC2CProtectionsRow) ++
    Seq(vCloudAvailabilityC2CMigrationsRow) ++ Seq(vCloudAvailabilityC2VProtectionsRow) ++
    Seq(vCloudAvailabilityC2VMigrationsRow) ++ Seq(vCloudAvailabilityV2CProtectionsRow) ++ Seq(vCloudAvailabilityV2CMigrationsRow) ++ Seq(ifNsxSeparate(Products.NsxEnterprise, NsxEnterprise, () => nsxVmCountSum, () => nsxVmCountMustReportSeparatelySum)) ++
    daasRows ++ Seq(vsanRowsStd) ++ Seq(vsanRowsAdv) ++ Seq(vsanRowsStdAddon) ++ Seq(vsanRowsAdvAddon) ++ brs ++ brsOldBundles).flatten
  }

  private case class BundleInfo(sum: Long, count: Long)
}

trait BundleUnitsFormatting {
  /**
   * A fresh NumberFormat is built on each call, since NumberFormat instances are not thread-safe.
   * Without fractions, intValue cuts toward zero, so 12.9 gives 12. With fractions, up to 8
   * decimal places are kept. The result is a String when formatted, otherwise a Double or Int.
   */
  def formatBundleUnits(roFormatted:Boolean)(num: Double):Any = {
    val buFmt = NumberFormat.getInstance()
    buFmt.setMaximumFractionDigits(8)
    val adjustedNum =
      if (InitParams.bundleUnitsFractionalPart()) num
      else num.intValue
    if (roFormatted) {
      buFmt.format(adjustedNum)
    } else {
      adjustedNum
    }
  }

  /**
   * Adding 0.5 before intValue rounds non-negative values to the nearest whole number, so 12.5
   * gives 13 and 12.4 gives 12. In every other respect it matches formatBundleUnits.
   */
  def formatBundleUnitsRound(roFormatted:Boolean)(num: Double):Any = {
    val buFmt = NumberFormat.getInstance()
    buFmt.setMaximumFractionDigits(8)
    val adjustedNum =
      if (InitParams.bundleUnitsFractionalPart()) num
      else (num + 0.5).intValue
    if (roFormatted) {
      buFmt.format(adjustedNum)
    } else {
      adjustedNum
    }
  }
}
