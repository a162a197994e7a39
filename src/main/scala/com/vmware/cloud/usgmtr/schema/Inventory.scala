/*
 * Caches every inventory row in an actor, keyed by vcServerId and moId, loading them once from the
 * database. Get answers from that cache, Save writes to the database in a transaction and then to
 * the cache, and health pings get the ping's response string.
 */
package com.vmware.cloud.usgmtr.schema

import akka.actor.{Actor, ActorRef}
import com.vmware.cloud.usgmtr.commons.umhealth.umHealthPing
import com.vmware.cloud.usgmtr.commons.Loggable
import org.squeryl.PrimitiveTypeMode._

object InventoryMsgs {
  case class Key(vcServerId: Int, moId: String)
  case class Save(item: InventoryItem)
  case class Get(key: Key)
}

class Inventory() extends Actor with Loggable {

  // all inventory items, loaded once when the actor starts
  private var current = transaction {
    UmSchema.inventoryItems.map { i =>
      InventoryMsgs.Key(i.vcServerId, i.moId) -> i
    }.toMap
  }

  def receive = {
    case InventoryMsgs.Get(key) =>
      // Replies with an Option, None for a key never loaded or saved.
      sender ! current.get(key)

    case InventoryMsgs.Save(item) =>
      val key = InventoryMsgs.Key(item.vcServerId, item.moId)
      transaction {
        // Update or insert is chosen from the cache alone, not by querying the database.
        if (current.contains(key)) {
          logDebug(s"Updating $key")
          UmSchema.inventoryItems.update(item)
        } else {
          logDebug(s"Adding $key")
          UmSchema.inventoryItems.insert(item)
        }
        // Written before caching, so a failed update or insert leaves current as it was.
        current += (key -> item)
      }
    case m: umHealthPing =>
      sender ! m.respondStr
  }
}

object Inventory {
  /**
   * Holds null until some caller assigns it.
   */
  var inventory: ActorRef = _
}
