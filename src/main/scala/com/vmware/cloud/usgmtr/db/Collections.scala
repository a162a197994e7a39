/*
 * Loads one month of collections with their messages, plus the month's vCenter collection
 * messages, and builds per-day summaries of clean collection start times and dated errors. Both
 * queries run eagerly at construction, so a Squeryl session must be open then. The summaries group
 * collections by the day of their start and merge in that day's vCenter messages.
 */
package com.vmware.cloud.usgmtr.db

import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.schema.UmSchema
import com.vmware.cloud.usgmtr.schema.Collection
import com.vmware.cloud.usgmtr.schema.CollectionMsg
import com.vmware.cloud.usgmtr.schema.VcCollectionMsg
import org.scala_tools.time.Imports.DateTime
import org.scala_tools.time.Imports.RichDateTime
import org.scala_tools.time.Imports.RichInt
import org.scala_tools.time.Imports.RichReadableInstant
import org.squeryl.PrimitiveTypeMode.createOutMapperBooleanType
import org.squeryl.PrimitiveTypeMode.from
import org.squeryl.PrimitiveTypeMode.queryable2JoinPrecursor
import org.squeryl.PrimitiveTypeMode.where
import org.squeryl.PrimitiveTypeMode.join
import org.squeryl.PrimitiveTypeMode.int2ScalarInt
import org.squeryl.PrimitiveTypeMode.optionInt2ScalarInt
import org.squeryl.PrimitiveTypeMode.timestamp2ScalarTimestamp

/**
 * A None id marks an error from a vCenter message rather than from a failed collection.
 */
case class DatedErrors(dateTime: DateTime, opCollectionId: Option[Int])
case class DaySummary(good: Seq[DateTime], datedErrorses: Seq[DatedErrors])

class Collections(month: DateTime) {
  case class CollectionWithMsgs(collection: Collection, msgs: Seq[CollectionMsg])

  val collectionsWithMsgs = {
    case class CollectionWithOpMsg(collection: Collection, opMsg: Option[CollectionMsg])

    // One row per collection message of the month, or one row with no message for a collection without any
    val groupedCollections = join (UmSchema.collections, UmSchema.collectionMsgs.leftOuter) { (c, opMsg) =>
        where(UmSchema.betweenco(c.start, TimeUtil.toTs(month), TimeUtil.toTs(month + 1.month))) select(CollectionWithOpMsg(c, opMsg)) on(c.id === opMsg.map(_.collectionId))
    } groupBy(_.collection.id)

    // Sorting the keys yields collections in ascending id order, each mapped to its group of rows.
    val collectionsWithOpMsgs = groupedCollections.keys.toSeq.sorted map groupedCollections
    // flatMap drops the None row of a message-less collection, so its msgs ends up empty.
    collectionsWithOpMsgs map { com => CollectionWithMsgs(com.head.collection, com flatMap(_.opMsg) toSeq) }
  }

  val vcCollectionMsgs = from(UmSchema.vcCollectionMsgs) (cm => where(UmSchema.betweenco(cm.firstTime, TimeUtil.toTs(month), TimeUtil.toTs(month + 1.month))) select(cm) orderBy(cm.firstTime)) toSeq
  /**
   * withDefaultValue returns an empty Seq for days without vCenter messages, so the lookup in
   * makeDaySummary never fails.
   */
  val vcCollectionMsgsByDay = vcCollectionMsgs groupBy(cm => new DateTime(cm.firstTime).getDayOfMonth) withDefaultValue(Seq())
  val daySummariesByDay = {
    def dt(cm: CollectionWithMsgs) = new DateTime(cm.collection.start)

    // Collections without messages are good; the others, plus the day's vCenter messages, are errors
    def makeDaySummary(day: Int, cms: Seq[CollectionWithMsgs]) = {
      val (good, bad) = cms partition(_.msgs.isEmpty)
      val datedErrorses = bad map { cm => DatedErrors(dt(cm), Some(cm.collection.id)) }
      val hourlyAndVcErrors = datedErrorses ++
          (vcCollectionMsgsByDay(day) map { cm => DatedErrors(new DateTime(cm.firstTime), None) })
      // Sorting on millis interleaves collection and vCenter errors chronologically.
      day -> DaySummary(good map dt, hourlyAndVcErrors sortBy(_.dateTime.millis))
    }
    // A day with vCenter messages but no collections gets no entry, since keys come only from
    // collection start days.
    collectionsWithMsgs groupBy(cm => new DateTime(cm.collection.start).day.get) map { case (day, cms) => makeDaySummary(day, cms) }
  }
}
