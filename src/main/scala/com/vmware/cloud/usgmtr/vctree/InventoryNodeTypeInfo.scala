/*
 * Maps inventory node types to the position of a matching rule object type in id order, then
 * renders that map as a JavaScript variable assignment that main prints.
 */
package com.vmware.cloud.usgmtr.vctree

import com.vmware.cloud.usgmtr.schema.{InventoryNodeType, RuleObjectType}

object InventoryNodeTypeInfo {

  // Position of each rule object type when ordered by its enumeration id
  private val selectionIndexes = RuleObjectType.values.toSeq.sortBy(_.id).zipWithIndex.toMap

  /**
   * Values are positions in the id-sorted sequence, not the ids themselves, so gaps between ids do
   * not leave gaps between indexes.
   */
  val nodeTypeToSelectionIndex = List(
    InventoryNodeType.VcServer -> RuleObjectType.VCenter,
    InventoryNodeType.Folder -> RuleObjectType.InFolder,
    InventoryNodeType.ResourcePool -> RuleObjectType.InResourcePool,
    InventoryNodeType.Vapp -> RuleObjectType.InVirtualApp,
    InventoryNodeType.Vm -> RuleObjectType.Vm,
    InventoryNodeType.Host -> RuleObjectType.OnHost,
    InventoryNodeType.ClusterComputeResource -> RuleObjectType.OnCluster,
    InventoryNodeType.Datacenter -> RuleObjectType.InDataCenter
  ).map(a => (a._1, selectionIndexes(a._2))).toMap

  /**
   * Both keys and indexes are written as quoted strings, giving entries like "Vm": "4", in the
   * map's iteration order.
   */
  val nodeTypeToSelectionIndexJs = "var nodeTypeToSelectionIndex = " + (for ((k, v) <- nodeTypeToSelectionIndex) yield "\"%s\": \"%s\"".format(k, v)).mkString("{", ", ", "}") + ";"

  def main(args: Array[String]): Unit = {
    println(nodeTypeToSelectionIndexJs)
  }
}
