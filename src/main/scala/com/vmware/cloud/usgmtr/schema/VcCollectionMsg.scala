/*
 * Holds a collected message with its host and its first and last occurrence times, and renders it
 * as one comma-separated line for display.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp
import org.joda.time.DateTime
import org.squeryl.KeyedEntity
import org.squeryl.annotations._
import scala.annotation.meta.field
import com.vmware.cloud.usgmtr.model.DateFormatter

case class VcCollectionMsg(id: Int, firstTime: Timestamp, lastTime: Timestamp, occurs: Int,
  @(ColumnBase @field)(length=255) host: String, @(ColumnBase @field)(length=10000) message: String) extends KeyedEntity[Int] {

  override def toString() = VcCollectionMsg.format(this)
}

object VcCollectionMsg {
  def format(m: VcCollectionMsg): String =
    // With occurs 1 only "Time:" is shown and Last Time is dropped; otherwise, "First Time: …,
    // Last Time: …, Hostname: h, Message: m".
    Seq(
      Some((if (m.occurs == 1) "Time: " else "First Time: ") + fmtTime(m.firstTime)),
      if (m.occurs == 1) None else Some("Last Time: " + fmtTime(m.lastTime)),
      Some("Hostname: " + m.host),
      Some("Message: " + m.message)).flatten.mkString(", ")

  /**
   * Passing date false prints only the time of day.
   */
  def fmtTime(t: Timestamp, date: Boolean = true): String = {
    (if (date) DateFormatter.fmtDateTime else DateFormatter.fmtTime).print(new DateTime(t.getTime))
  }
}
