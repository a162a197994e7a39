/*
 * Builds a Squeryl query for the desktoneMonths rows whose year and month equal those of the
 * report start time. The query is returned without being run.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.schema.UmSchema
import org.squeryl.PrimitiveTypeMode._

trait DaasQueries extends QueryHelpers {

  def daasQuotaMaxes(ro: ReportOptions) =
    UmSchema.desktoneMonths.where(m =>
      m.year === ro.startTime.getYear and m.month === ro.startTime.getMonthOfYear
    )

}
