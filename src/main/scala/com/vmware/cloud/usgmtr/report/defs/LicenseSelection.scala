/*
 * Resolves the selected license sets to license ids and splices them into SQL text calling
 * billable_vm_history over the report's time range.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.schema.UmSchema
import com.vmware.cloud.usgmtr.util.InitParams.billingVramCap
import org.squeryl.PrimitiveTypeMode._

trait LicenseSelection {
  def licenseIdsFromSelection(ro: ReportOptions): Iterable[Long] =
    // No selected sets returns Nil without querying; distinct drops ids shared by several sets.
    if (ro.licenseSetIds.isEmpty) {
      Nil
    } else from(UmSchema.licenseSetLicenses) { lsl =>
      where(lsl.licenseSetId in ro.licenseSetIds).select(lsl.licenseId)
    }.distinct

  def licenseIdsArgFromSelection(ro: ReportOptions): String = licenseIdsFromSelection(ro) match {
    case ids if ids.isEmpty => "null"
    // Ids 3 and 7 become "array[3,7]::int[]"; no ids becomes SQL null.
    case ids => ids.mkString("array[", ",", "]::int[]")
  }

  protected def vhl(ro: ReportOptions, memCap: Int = billingVramCap) =
    s"""billable_vm_history('${TimeUtil.toTs(ro.startTime)}', '${TimeUtil.toTs(ro.endTime)}'"""+
      s", ${licenseIdsArgFromSelection(ro)}, $memCap) vhl"
}
