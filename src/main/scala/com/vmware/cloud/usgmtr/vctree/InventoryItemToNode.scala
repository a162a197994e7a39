/*
 * Builds a tree Node from a stored InventoryItem, copying its fields and always marking it as
 * outside the current inventory.
 */
package com.vmware.cloud.usgmtr.vctree

object InventoryItemToNode {
  def apply(ii : com.vmware.cloud.usgmtr.schema.InventoryItem): Node = {
    Node(
      ii.nodeType,
      ii.vcServerId,
      ii.moId,
      ii.name,
      ii.parentMoId,
      ii.resourcePoolMoId,
      inCurrentInventory = false)
  }
}
