package com.vmware.cloud.usgmtr.commons

import java.sql.Timestamp

import org.joda.time.format.ISODateTimeFormat
import org.scala_tools.time.Imports._

/** Conversions to SQL timestamps and the month bounds reports run over, in the JVM's time zone. */
object TimeUtil {
  def toTs(t: DateTime): Timestamp = new Timestamp(t.getMillis)

  def tsNow(): Timestamp = new Timestamp(System.currentTimeMillis)

  /** Midnight starting the 1st of the current month. */
  def beginningOfThisMonth: DateTime = DateTime.now.withDayOfMonth(1).withTimeAtStartOfDay

  def beginningOfLastMonth: DateTime = beginningOfThisMonth.minusMonths(1)

  def beginningOfNextMonth: DateTime = beginningOfThisMonth.plusMonths(1)

  /** The old bundles are billed through their end-of-life date (yyyy-MM-dd), so they end at the next midnight. */
  def oldBundleEndTime(eolDate: String): DateTime = startOfDay(eolDate).plusDays(1)

  /** The new bundles start at midnight of their first date (yyyy-MM-dd). */
  def newBundleStartTime(beginDate: String): DateTime = startOfDay(beginDate)

  private def startOfDay(date: String): DateTime =
    ISODateTimeFormat.date.parseLocalDate(date.trim).toDateTimeAtStartOfDay
}
