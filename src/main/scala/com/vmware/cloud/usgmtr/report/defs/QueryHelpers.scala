/*
 * Builds a query condition that keeps a timestamp inside a report's time window.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.schema.UmSchema
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.dsl.ast.LogicalBoolean

import java.sql.Timestamp

trait QueryHelpers {
  def betweenCoRo(timestamp: Timestamp, ro: ReportOptions): LogicalBoolean =
    // Both report times become Timestamps before the range test goes to the schema's betweenco.
    UmSchema.betweenco(timestamp, TimeUtil.toTs(ro.startTime), TimeUtil.toTs(ro.endTime))
}
