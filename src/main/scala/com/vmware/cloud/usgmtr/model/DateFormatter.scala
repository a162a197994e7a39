/*
 * Shared Joda-Time formatters for full date-time and time-of-day, both on a 24-hour clock.
 */
package com.vmware.cloud.usgmtr.model

import org.joda.time.format.DateTimeFormat

object DateFormatter {
  val fmtDateTime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
  val fmtTime = DateTimeFormat.forPattern("HH:mm:ss");
}
