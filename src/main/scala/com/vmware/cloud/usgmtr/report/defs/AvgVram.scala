package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.ReportOptions

/**
 * A period of zero hours yields 0.0 instead of dividing by zero.
 */
trait AvgVram {
    //TODO disambiguate with avg Vm count and use named types...use opaque
    def divideByHoursInPeriod(ro: ReportOptions, dividend: Double): Double = if (ro.hoursInPeriod == 0) 0.0 else dividend / ro.hoursInPeriod
}
