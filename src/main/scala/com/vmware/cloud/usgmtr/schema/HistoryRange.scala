/*
 * Supplies a far-future timestamp, midnight on 1 January 3000 in the default time zone.
 */
package com.vmware.cloud.usgmtr.schema

import com.vmware.cloud.usgmtr.commons.TimeUtil
import org.joda.time.DateTime

trait HistoryRange {
  val FarFuture = TimeUtil.toTs(new DateTime(3000, 1, 1, 0, 0, 0, 0))
}
