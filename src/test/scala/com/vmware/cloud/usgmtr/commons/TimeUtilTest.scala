/*
 * Tests TimeUtil month bounds by fixing Joda's clock with DateTimeUtils.setCurrentMillisFixed.
 * @After restores the system clock so later tests see real time. The class also checks the
 * boundaries of bundle dates and that converting to a Timestamp keeps the instant.
 */
package com.vmware.cloud.usgmtr.commons

import org.joda.time.{DateTime, DateTimeUtils}
import org.junit.Assert._
import org.junit.{After, Test}

class TimeUtilTest {
  private def fixNow(t: DateTime): Unit = DateTimeUtils.setCurrentMillisFixed(t.getMillis)

  @After def releaseNow(): Unit = DateTimeUtils.setCurrentMillisSystem()

  @Test def monthBoundsAreMidnightsOfTheFirst(): Unit = {
    // This is the last millisecond of a month that opens a year, so last month falls in the
    // previous year and next month starts just after now.
    fixNow(new DateTime(2019, 1, 31, 23, 59, 59, 999))
    assertEquals(new DateTime(2018, 12, 1, 0, 0), TimeUtil.beginningOfLastMonth)
    assertEquals(new DateTime(2019, 1, 1, 0, 0), TimeUtil.beginningOfThisMonth)
    assertEquals(new DateTime(2019, 2, 1, 0, 0), TimeUtil.beginningOfNextMonth)
  }

  @Test def firstInstantOfAMonthBelongsToIt(): Unit = {
    // Midnight of the first already belongs to this month.
    fixNow(new DateTime(2020, 3, 1, 0, 0))
    assertEquals(new DateTime(2020, 3, 1, 0, 0), TimeUtil.beginningOfThisMonth)
    assertEquals(new DateTime(2020, 2, 1, 0, 0), TimeUtil.beginningOfLastMonth)
  }

  @Test def oldBundlesLastThroughTheirEndOfLifeDay(): Unit = {
    // An old bundle ends at the midnight after its end-of-life day. That is the same instant as a
    // bundle starting on the following day.
    assertEquals(new DateTime(2018, 1, 1, 0, 0), TimeUtil.oldBundleEndTime("2017-12-31"))
    assertEquals(new DateTime(2018, 1, 1, 0, 0), TimeUtil.newBundleStartTime("2018-01-01"))
  }

  @Test def timestampsKeepTheInstant(): Unit = {
    val t = new DateTime(2021, 6, 15, 12, 30, 5, 7)
    // toTs keeps the millisecond part.
    assertEquals(t.getMillis, TimeUtil.toTs(t).getTime)
  }
}
