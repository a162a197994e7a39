/*
 * Builds per-bundle VRAM usage rows for a report period. VM intervals become VmSpan records, with
 * the license name mapped to a numeric type. Spans are grouped by customer id, or all under id 0.
 * For each group, a Bundler caps memory per bundle id, using the VM ids collected in
 * VcopsVmCollection during the period. Capped megabyte-hours become gigabyte-hours plus an hourly
 * average, and bundles with no usage are dropped.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.commons.TimeUtil._
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.schema.{Bundle, CustomerVm, RawSql}
import scalaz.Scalaz._

case class BundleRow(
  customerId: Int, bundle: Bundle, cappedBilledVramGbHours: Double, hoursInPeriod: Int, average: Double)

case class VmSpan(
  vmId: Int,
  billedVramMbh: Double,
  vSphereLicenseType: Int,
  nsxType: Int,
  isVrops: Boolean,
  logInsight: Boolean,
  vcd: Boolean,
  vrb: Boolean,
  chargeBackMgr: Boolean)

/**
 * Provide queries specific to VM bundles.
 *
 */
trait BundleQueries extends AvgVram with Loggable {

  /**
   * SQL for distinct VM ids whose collection timestamp falls in the half-open range from startTime
   * up to, but not including, endTime.
   */
  def getVcopsVmCollection(ro: ReportOptions) : String = {
    s"""
       |Select distinct
       |  "VcopsVmCollection"."vmId"
       |From
       |  "VcopsVmCollection"
       |Where
       |  "VcopsVmCollection"."timestamp" >= '${toTs(ro.startTime)}' and "VcopsVmCollection"."timestamp" < '${toTs(ro.endTime)}';
        """.stripMargin
  }

  /**
   * When overridden to true, spans from intervals with an empty customerName carry zero billed
   * VRAM.
   */
  def shouldSkipUsageCalculation = false

  /**
   * @return Bundle Rows, grouped by customerId, if requested, otherwise everything is under id 0.
   */
  def bundleRows(
    ro: ReportOptions,
    byCustomer: Boolean = false,
    batchInfo: Int = 2): Map[Int, Seq[BundleRow]] = {
    // Customer criteria produce an empty map instead of rows.
    if (ro.anyCustomerCriteriaSet) {
      logWarn("Bundle information can not be included when customer reporting criteria are used")
      Map()
    } else {
      // withDefaultValue(0) files VMs with no customer under id 0, and every VM when byCustomer is
      // false.
      val customerIdsByVmId = (if (byCustomer) CustomerVm.customerIdsByVmId else Map[Int, Int]()).withDefaultValue(0)
      val vmSpansByCustomerId = getVmSpans(ro).groupBy(vm => customerIdsByVmId(vm.vmId))
      val sqlVcops = getVcopsVmCollection(ro)
      val vcopsVmIds = RawSql.executeQuery(sqlVcops, rs => rs.getInt("vmId")).toSet

      vmSpansByCustomerId.map { case (customerId, spans) =>
        val bundler = new Bundler(ro, vcopsVmIds)
        val cappedMemoryByBundleId = bundler.cappedMemoryByBundleId(spans, batchInfo)
        val bundleRowsForCustomer =
          for {
            bundle <- bundler.bundlesById(batchInfo).toList
          } yield {
            // A bundle missing from the capped map yields (0.0, 0.0); for example, 2048 MBh
            // becomes 2.0 GBh before averaging.
            val (cappedBilledVramGbHours, avg) = cappedMemoryByBundleId.get(bundle.id).map { r =>
              val gigabyteHours = r / 1024.0
              (gigabyteHours, divideByHoursInPeriod(ro, gigabyteHours))
            } | ((0.0, 0.0))
            BundleRow(customerId, bundle, cappedBilledVramGbHours, ro.hoursInPeriod, avg)
          }
        // Only bundles with positive capped usage are kept, so a customer may map to an empty
        // list.
        customerId -> bundleRowsForCustomer.filter(_.cappedBilledVramGbHours > 0.0)
      }
    }
  }

  protected def spanFromInterval(i: VmInterval) =
    // License type: a vSphere Standard name without "Service Provider" gives 3; the listed Service
    // Provider names, or vSphere Enterprise without "Plus", give 1; any other name gives 2.
    VmSpan(
      i.vmId,
      if (i.customerName.isEmpty && shouldSkipUsageCalculation) 0.0 else i.billedVramMbh,
      if (i.licenseName.contains("Standard") && i.licenseName.contains("vSphere") && !i.licenseName.contains("Service Provider")) 3
      else if (i.licenseName.contains("vCloud Service Provider Standard") ||
        i.licenseName.contains("vSphere 5 for vCloud Service Provider") ||
        i.licenseName.contains("vSphere") && i.licenseName.contains("Enterprise") && !i.licenseName.contains("Plus")) 1
      else 2,
      i.nsx,
      i.vrops,
      // Log Insight usage is not tracked.
      logInsight = false,
      i.vcd,
      // VRB usage is not tracked.
      vrb = false,
      // Charge back usage is not tracked.
      chargeBackMgr = false)

  protected def getVmSpans(ro: ReportOptions): Seq[VmSpan] =
    (new VmIntervals).fetchWithTransformation(ro, spanFromInterval)

}
