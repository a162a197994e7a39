/*
 * Keeps one settings row, with id 1, holding the minute past the hour when collection starts, and
 * turns it into the next hourly start time. save replaces that row inside its own transaction.
 * fetch reads the row and inserts a default of minute 5 if none exists, so it must be called
 * inside a transaction, as startAndIntervalTimes does.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.PrimitiveTypeMode._
import org.scala_tools.time.Imports._
import com.vmware.cloud.usgmtr.db.Helpers

case class CollectionSettings(id:Int, startMinute:Int)

object CollectionSettings extends Helpers {
  
  def save(startMinute:Int): Unit = trySql {
    transaction {
      // Deleting before inserting keeps exactly one row with id 1.
      UmSchema.collectionSettings.deleteWhere(s => s.id === 1)
      UmSchema.collectionSettings.insert(CollectionSettings(1, startMinute))
    }
  }
  
  def fetch() = from(UmSchema.collectionSettings) {s => select(s) }.headOption match {
    case Some(details) => details
    case None =>
      val newDetails = CollectionSettings(1, 5)
      UmSchema.collectionSettings.insert(newDetails)
      newDetails
  }

  def startAndIntervalTimes = {
    val col = transaction { fetch() }
    val now = DateTime.now

    // Advances d in hourly steps until it lies strictly after now
    def nextTime(d0:DateTime):DateTime = {
      var d = d0
      while (!(d > now)) {
        d = d.plusMinutes(60)
      }
      d
    }
    // For example, at 10:20 with startMinute 5 the start is 10:05, which is not after now, so it
    // advances to 11:05.
    val startTime = nextTime(now.withMinuteOfHour(col.startMinute).withSecondOfMinute(0))
    StartAndInterval(startTime,  60)
  }

}
case class StartAndInterval(startTime:DateTime, intervalMinutes:Int)
