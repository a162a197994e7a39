/*
 * Maps one inventory node to a Squeryl row, tracked per server by managed-object id; the companion
 * adds composite-key name lookups and a synthetic removed-orphans folder.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import org.squeryl.PrimitiveTypeMode._
import org.squeryl.annotations.ColumnBase
import org.squeryl.KeyedEntity

object InventoryItem {
    case class Key(vcServerId: Int, moId: String)
    /**
     * Reads every inventoryItems row into a map from key to name; if two rows share a key, toMap
     * keeps the later one.
     */
    def names = UmSchema.inventoryItems.map(ii => InventoryItem.Key(ii.vcServerId, ii.moId) -> ii.name).toMap

    val removedOrphansFolderTitle: String = "Removed Orphans"
    /**
     * For example, server 7 gives synth-removed-orphans7.
     */
    def removedOrphansFolderMoId(vcServerId: Int) = "synth-removed-orphans" + vcServerId
}

case class InventoryItem (
        id: Int,
        vcServerId: Int,
        nodeType: InventoryNodeType.Value,
        @ColumnBase("moref")
        moId: String,
        name: String,
        // this is the immediate parent
        @ColumnBase("parentMoref")
        parentMoId: String,
        // this is the nearest resource pool ancestor
        @ColumnBase("resourcePoolMoref")
        resourcePoolMoId: Option[String],
        discovered: Timestamp,
        removed: Option[Timestamp]) extends KeyedEntity[Int] {
    /**
     * No-arg constructor that Squeryl instantiates by reflection.
     */
    def this() = this(0, 0, InventoryNodeType.VcServer, "", "", "", None, new Timestamp(0), Some(new Timestamp(0)))
}
