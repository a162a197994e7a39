// Shim: org.scala_tools.time is not served for Scala 2.11; nscala-time (served) has the same API
// under com.github.nscala_time.time. Imports re-exports it under the old name, and adds the
// implicit conversions the code imports one by one under their old names (RichInt ...). Being
// defined in a subclass, they take precedence over nscala-time's own. With RichDateTime, dt.millis
// is the instant in milliseconds, as the code uses it (nscala-time's gives the millisOfSecond
// field), and the fields can be read as dt.day or dt.day().
package org.scala_tools.time

import scala.language.implicitConversions

import com.github.nscala_time.{time => nt}
import org.joda.time.{DateTime, ReadableDuration, ReadableInstant, ReadablePeriod}

class RichDateTime(val underlying: DateTime) extends AnyVal {
  def millis: Long = underlying.getMillis
  def -(duration: Long): DateTime = underlying.minus(duration)
  def -(duration: ReadableDuration): DateTime = underlying.minus(duration)
  def -(period: ReadablePeriod): DateTime = underlying.minus(period)
  def +(duration: Long): DateTime = underlying.plus(duration)
  def +(duration: ReadableDuration): DateTime = underlying.plus(duration)
  def +(period: ReadablePeriod): DateTime = underlying.plus(period)
  def second(): DateTime.Property = underlying.secondOfMinute
  def minute(): DateTime.Property = underlying.minuteOfHour
  def hour(): DateTime.Property = underlying.hourOfDay
  def day(): DateTime.Property = underlying.dayOfMonth
  def month(): DateTime.Property = underlying.monthOfYear
  def year(): DateTime.Property = underlying.year
}

object Imports extends nt.Imports {
  implicit def RichInt(n: Int): nt.RichInt = new nt.RichInt(n)
  implicit def RichDateTime(dt: DateTime): RichDateTime = new RichDateTime(dt)
  implicit def RichReadableInstant(in: ReadableInstant): nt.RichReadableInstant = new nt.RichReadableInstant(in)
}
object TypeImports extends nt.TypeImports
