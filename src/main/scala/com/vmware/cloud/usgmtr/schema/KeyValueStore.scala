/*
 * Stores string settings as rows keyed by a string, using Squeryl queries that each run inside
 * inTransaction. Reads fall back to a default or null when the key is missing or the query throws.
 * Writes and deletes log any exception and swallow it. Saving replaces the row by deleting and
 * reinserting it, keeping the original creation time and note.
 */
package com.vmware.cloud.usgmtr.schema

import com.vmware.cloud.usgmtr.commons.Loggable
import org.squeryl.PrimitiveTypeMode._

import java.sql.Timestamp
import scala.collection.mutable.ListBuffer

case class KeyValueStore(key: String,
                         value: String,
                         createDate: Timestamp,
                         changedDate: Timestamp,
                         note: String) {
}

object KeyValueStore extends Loggable {
  def getValue(key: String, defaultVal: String): String = {
    try {
      inTransaction {
        from(UmSchema.keyValueStore)(p =>
          where(p.key.===(key))
            select (p.value)).headOption getOrElse {
          // The return exits getValue itself with defaultVal when no row matches, not just the
          // getOrElse block.
          return defaultVal
        }
      }
    } catch {
      case ex: Exception =>
        logError(ex.getMessage, ex)
        defaultVal
    }
  }

  def getValue(key: String): String = {
    try {
      inTransaction {
        from(UmSchema.keyValueStore)(p =>
          where(p.key.===(key))
            select (p.value)).headOption getOrElse {
          // A missing key yields null, so callers must check for it.
          return null
        }
      }
    } catch {
      case ex: Exception =>
        logError(ex.getMessage, ex)
        null
    }
  }

  /**
   * The prefix is matched with SQL LIKE plus a trailing %, so "job." matches "job.1" and "job.x",
   * and any % or _ in the prefix also act as wildcards; a failure returns null rather than an
   * empty buffer.
   */
  def getAllValues(keyPrefix: String): ListBuffer[String] = {
    try {
      inTransaction {
        val values = new ListBuffer[String]()
        from(UmSchema.keyValueStore)(p =>
          where(p.key like keyPrefix + "%")
            select (p.value)).foreach(value => values.append(value))
        values
      }
    } catch {
      case ex: Exception =>
        logError(ex.getMessage, ex)
        null
    }
  }

  def save(key: String, value: String): Unit = {
    try {
      inTransaction {
        val now = new Timestamp(System.currentTimeMillis)
        val el = from(UmSchema.keyValueStore)(p =>
          where(p.key.===(key))
            select (p)).headOption
        // A new key starts with the current time and an empty note; an existing row overrides both
        // below.
        var createDate = now
        var note = ""
        if (el.isDefined) {
          val entry = el.get
          createDate = entry.createDate
          note = entry.note
          // Deleting every row for the key before inserting leaves exactly one row per key after a
          // save.
          UmSchema.keyValueStore.deleteWhere(p => p.key.===(key))
        }
        UmSchema.keyValueStore.insert(KeyValueStore(key, value, createDate, now, note))
      }
    } catch {
      case ex: Exception =>
        logError(ex.getMessage, ex)
    }
  }

  /**
   * The number is stored as its decimal text, so 42 becomes "42".
   */
  def save(key: String, value: Int): Unit = {
    try {
      inTransaction {
        val now = new Timestamp(System.currentTimeMillis)
        val el = from(UmSchema.keyValueStore)(p =>
          where(p.key.===(key))
            select (p)).headOption
        var createDate = now
        var note = ""
        if (el.isDefined) {
          val entry = el.get
          createDate = entry.createDate
          note = entry.note
          UmSchema.keyValueStore.deleteWhere(p => p.key.===(key))
        }
        UmSchema.keyValueStore.insert(KeyValueStore(key, value.toString, createDate, now, note))
      }
    } catch {
      case ex: Exception =>
        logError(ex.getMessage, ex)
    }
  }

  def deleteValue(key: String): Unit = {
    try {
      inTransaction {
        // A key with no row deletes nothing and raises no error.
        UmSchema.keyValueStore.deleteWhere(p => p.key.===(key))
      }
    } catch {
      case ex: Exception =>
        logError(ex.getMessage, ex)
    }
  }
}
