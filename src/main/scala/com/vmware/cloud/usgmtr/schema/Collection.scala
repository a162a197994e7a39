/*
 * Models collection runs as Squeryl rows keyed by an integer id with a start timestamp, and
 * reduces timestamps to year-month values that sort chronologically; YMOK and YMRam pair such a
 * month with a flag or a megabyte count.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode._
import org.joda.time.DateTime
import com.vmware.cloud.usgmtr.commons.TimeUtil

case class Collection(
  override val id: Int,
  val start: java.sql.Timestamp) extends KeyedEntity[Int]

object Collection {
  import UmSchema.collections

  def apply(start: DateTime): Collection = Collection(0, TimeUtil.toTs(start))

  /**
   * Yields each year found among collection start times once, ascending.
   */
  def years: Seq[Int] = from(collections)(c => select(&(UmSchema.year(c.start))))
    .distinct
    .toSeq
    .sorted
}

case class YM(year: Int, month: Int) extends Ordered[YM] {
  // orders by year first, then month (yyyymm)
  private def key(ym: YM) = ym.year * 100 + ym.month
  /**
   * For example, April 2023 gives key 202304, which sorts before 202311 for November.
   */
  override def compare(that: YM) = this.key(this) compare this.key(that)
}

object YM {
  def apply(dt: DateTime) : YM = YM(dt.getYear(), dt.getMonthOfYear())
  /**
   * Joda-Time reads the year and month in the default time zone.
   */
  def apply(timestamp: java.sql.Timestamp): YM = YM(new DateTime(timestamp))
  def apply(collection: Collection): YM = YM(collection.start)
}

case class YMOK(val ym: YM, val ok: Boolean)

case class YMRam(val ym: YM, val ramMb: Long)
