/*
 * Defines a database row for a collection message and renders it as text. Instance methods
 * delegate to the companion object, which formats time, product and host fields only when present.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import scala.annotation.meta._
import scala.language.postfixOps

import org.joda.time.DateTime
import org.squeryl.annotations.ColumnBase
import org.squeryl.KeyedEntity

import com.vmware.cloud.usgmtr.commons.{Products, ServerType}
import com.vmware.cloud.usgmtr.model.DateFormatter

case class CollectionMsg(id: Int,
                         collectionId: Int,
                         time: Option[Timestamp],
                         serverTypeId: Option[Int],
                         @(ColumnBase @field)(length = 255) host: Option[String],    
                         @(ColumnBase @field)(length = 10000) message: String
                        ) extends KeyedEntity[Int] {
  /**
   * Gives every Option field a Some value, because Squeryl reads the no-argument constructor to
   * work out the column types of Option fields.
   */
  def this() = this(id = 0, collectionId = 0, time = Some(new Timestamp(0)),
                    serverTypeId = Some(1),
                    host = Some(""), message = "")

  override def toString() : String = CollectionMsg.format(this)
  def fmtTime(default: Option[Timestamp] = None, date: Boolean = true) : String = 
      CollectionMsg.fmtTime(this, default, date)
  def fmtProduct : String = CollectionMsg.fmtProduct(this)
}

object CollectionMsg {
  def format(m: CollectionMsg) : String = {
    // Absent fields are dropped by flatten and Message is always kept, so time=None,
    // serverTypeId=Some(1), host=None, message="x" gives "Product: <name>, Message: x".
    Seq(
      m.time map { case _ => s"Time: ${fmtTime(m)}"},
      m.serverTypeId map { case id => s"Product: ${expandServerType(id)}" },
      m.host map { case h => s"Hostname: $h" },
      Some(s"Message: ${m.message}")
    ) flatten  match { case a => a.mkString(", ") }
  }

  def fmtTime(m: CollectionMsg, default: Option[Timestamp] = None, date: Boolean = true) : String = {
    // The operators apply left to right. The message time is used first, then default, then "" if
    // both are None; date picks date-time or time-only output.
    m.time orElse default map { t => (if (date) { DateFormatter.fmtDateTime } else { DateFormatter.fmtTime }).print(new DateTime(t.getTime)) } getOrElse ""
  }
  def fmtProduct(m: CollectionMsg) : String = {
    // Returns "" when no server type is set.
    m.serverTypeId map { expandServerType(_) } getOrElse("")
  }
  /**
   * Maps the numeric id through ServerType to a display name in Products.names.
   */
  private def expandServerType(id: Int) : String = com.vmware.cloud.usgmtr.commons.Products.names(ServerType(id))
}
