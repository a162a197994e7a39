/*
 * Builds and maintains one VC's inventory tree as two maps keyed by moId, one for containers and
 * one for VMs, whose nodes are also linked through each container's children map. Lookups find a
 * node by moId and follow parentMoId to build ancestor chains, which drive search filtering and
 * JSON rendering. Rendering starts from a synthetic root made on each call from datacenters and
 * the removed-orphans folder. Synchronized mutators swap in new node instances and must update
 * both the moId maps and every parent's children map so the two views stay consistent.
 */
package com.vmware.cloud.usgmtr.vctree

import net.liftweb.json.JsonAST.{JArray, JObject, JValue}
import com.vmware.cloud.usgmtr.commons._
import com.vmware.cloud.usgmtr.schema.{InventoryItem, InventoryNodeType, VcServer}
import com.vmware.vim25.VirtualMachinePowerState
import com.vmware.cloud.usgmtr.collect.mngobj.Obj

/**
 * Collection of all nodes from a VC.
 */
class ResourceTree(val vcServer: VcServer, objsMap: Map[String, Seq[Obj]], vmTreeInfos: Iterable[VmTreeInfo]) extends Loggable {

  /**
   * Both maps are reassigned by the mutators below, so callers holding an earlier map reference
   * keep seeing old contents.
   */
  var (containerNodesByMoId, vmNodesByMoId) = load()

  override def toString() = s"VC ${this.vcServer.id}, ${containerNodesByMoId.size} containers, ${vmNodesByMoId.size} vms"

  /**
   * Builds the container and VM node maps from the current VC inventory.
   */
  protected def load() = {
    val currentInventory = new CurrentInventory(objsMap, vmTreeInfos)
    ResourceTreeBuilder.merge(vcServer.id, Some(currentInventory))
  }

  /**
   * Saves the whole tree, starting at the top node.
   */
  def save(): Unit = {
    topNode(true, true, true).save()
  }

  /**
   * The VM itself is excluded: the chain starts at its parent folder, or at its resource pool when
   * fromResourcePool is set. An unknown VM yields an empty list.
   */
  def findAncestorNodes(vmMoId: String, fromResourcePool: Boolean = false): Seq[Node] = {
    vmNodesByMoId.get(vmMoId).fold(List.empty[Node]) { vmNode =>
      nodeAndParents(if (fromResourcePool) vmNode.opResourcePoolMoId.getOrElse("") else vmNode.parentMoId)
    }
  }

  /**
   * Matching is a case-insensitive substring test on the name, and each match is widened to itself
   * plus its ancestors. For example, searching "web" that matches vm-1 under group-v3 under
   * datacenter-2 yields {vm-1, group-v3, datacenter-2}, so a renderer can show the path down to
   * each match.
   */
  def includeNodes(opSearchArg: Option[String], includeRemoved: Boolean): Set[Node] = {
    val nodes = containerNodesByMoId.values ++ vmNodesByMoId.values
    val nodesMatchingSearch = opSearchArg match {
      case None => nodes
      case Some(searchArg) => nodes.filter { node =>
        node.name.toLowerCase.contains(searchArg.toLowerCase)
      }
    }

    val nodesMatchingAll = if (includeRemoved) nodesMatchingSearch else nodesMatchingSearch.filter(_.inCurrentInventory)
    nodesMatchingAll.map(node => nodeAndParents(node.moId)).toSeq.flatten.toSet
  }

  def getTopNodeAsJson(showDatastore:Boolean , showHost: Boolean, showVM: Boolean, opIncludeNodes: Option[Set[Node]] = None): JObject = {
    val topNode = this.topNode(showDatastore, showHost, showVM)
    topNode.json(ExpansionOptions(opIncludeNodes = opIncludeNodes, maxAtLevel = ResourceTree.autoExpandMaxChildren))
  }

  /**
   * Returns the node's children, not the node itself; a missing or unknown moId falls back to the
   * full top node.
   */
  def getAsJson(opMoId: Option[String], opIncludeNodes: Option[Set[Node]] = None): JValue = {
    val node = opMoId.flatMap(findNode(_)).getOrElse(this.topNode(true, true, true))
    JArray(node.filteredChildren(opIncludeNodes).map(_.json(ExpansionOptions(opIncludeNodes))))
  }

  /**
   * The root gets a fresh children map built from cloneNode results, and filterFolders runs on
   * those results rather than on the stored nodes. Duplicate moIds collapse in toMap. The root
   * counts as in current inventory if at least one child is.
   */
  def topNode(showDatastore:Boolean , showHost: Boolean, showVM: Boolean) = {
    val tn = new Node(InventoryNodeType.VcServer, this.vcServer.id, "", this.vcServer.host, "") {
      children = (datacenterNodes ::: removedOrphansFolders).map(n => n.moId -> n).toMap.map { case(key, node) => key -> node.cloneNode }
      var hasInventory = 0
      children.values.foreach { node =>
        if (node.inCurrentInventory) hasInventory = hasInventory  + 1
      }
      children.values.foreach { node =>
        node.filterFolders(showDatastore, showHost, showVM)
      }
      inCurrentInventory = hasInventory > 0
    }
    tn
  }


    def setVmPowerState(moId: String, powerState: VirtualMachinePowerState): Unit = synchronized {
    vmNodesByMoId.get(moId) match {
      case Some(node) =>
        // copy yields a new instance, so each parent holding moId and the VM map must receive it;
        // otherwise the tree and the map would disagree.
        val newNode = node.copy(poweredOnVm = powerState == VirtualMachinePowerState.POWERED_ON)
        //First case set the power for vm at parent level
        containerNodesByMoId.filter { case (key, value) => value.children.exists(x => x._1 == moId) }.foreach { case (_, parent) =>
          parent.children -= moId
          parent.children += (moId -> newNode)
        }
        //Then set it in the VM map as well
        vmNodesByMoId += (moId -> newNode)
      case None =>
        logWarn(s"Can't set VM power state because $moId is not found")
    }
  }

  def reparentVm(moId: String, newParentMoId: String): Unit = synchronized { reparentNode(moId, newParentMoId, vmNodesByMoId) }

  def markVmNotInCurrentInventory(moId: String): Unit = synchronized {
    vmNodesByMoId.get(moId).foreach { node =>
      val newNode = node.copy(inCurrentInventory = false)
      vmNodesByMoId += (moId -> newNode)
      replaceNodeInParent(newNode)
    }
  }

  def reparentContainer(moId: String, newParentMoId: String): Unit = synchronized { reparentNode(moId, newParentMoId, containerNodesByMoId) }

  /**
   * Acts only if the node and its old parent are both found. If the new parent is unknown, the
   * node leaves the old parent and is stored with the new parentMoId but is attached to no
   * container.
   */
  private def reparentNode(moId: String, newParentMoId: String, movingNodeMap: Map[String, Node]): Unit  = {
    movingNodeMap.get(moId).foreach { vmNode =>
      containerNodesByMoId.get(vmNode.parentMoId).foreach { oldParent =>
        oldParent.children -= vmNode.moId
        val movedNode = vmNode.copy(parentMoId = newParentMoId)
        // children is set explicitly on the copy so the moved subtree stays attached.
        movedNode.children = vmNode.children
        if (movedNode.nodeType == InventoryNodeType.Vm) vmNodesByMoId += (moId -> movedNode) else containerNodesByMoId += (moId -> movedNode)
        containerNodesByMoId.get(newParentMoId).map { x => x.children += (moId -> movedNode) }
      }
    }
  }

  private def replaceNodeInParent(node: Node): Unit  = {
    parentsOfNode(node.moId).foreach { parentNode =>
      parentNode.children += (node.moId -> node)
    }
  }

  /**
   * The node is linked under each of its parentMoIds that exists as a container. Missing parents
   * are only logged, and the node is still stored in its map.
   */
  def addNode(nodeType: InventoryNodeType.Value, moId: String, name: String, parentMoId: String, opResourcePoolMoId: Option[String]): Unit = synchronized {
    val newNode = Node(nodeType, this.vcServer.id, moId, name, parentMoId, opResourcePoolMoId)
    val newKeyVal: (String, Node) = moId -> newNode

    newNode.parentMoIds.foreach { pMoId =>
      containerNodesByMoId.get(pMoId) match {
        case Some(parentNode) =>
          parentNode.children += newKeyVal
          logDebug(s"Added $moId to $pMoId")
        case None =>
          logWarn(s"Can't add node $moId because parent $pMoId is not found)")
      }
    }

    if (nodeType == InventoryNodeType.Vm) {
      vmNodesByMoId += newKeyVal
    } else {
      containerNodesByMoId += newKeyVal
    }
  }

  def removeContainer(moId: String): Unit = synchronized {
    // Only the container's own entry is removed; its descendants stay in the maps.
    parentsOfNode(moId).foreach(_.children -= moId)
    containerNodesByMoId -= moId
  }

  private def parentsOfNode(moId: String) = containerNodesByMoId.values.filter(_.children.contains(moId))

  /**
   * Recurses up parentMoId and stops at the first moId found in neither map.
   */
  private def nodeAndParents(nodeMoId: String): List[Node] = {
    findNode(nodeMoId).fold(List.empty[Node])(node =>
      node :: nodeAndParents(node.parentMoId)
    )
  }

  def findNode(moId: String): Option[Node] = containerNodesByMoId.get(moId).orElse(vmNodesByMoId.get(moId))

  private def datacenterNodes = nodesOfType(InventoryNodeType.Datacenter)

  private def removedOrphansFolders = nodesOfType(InventoryNodeType.Folder).filter(_.moId == InventoryItem.removedOrphansFolderMoId(vcServer.id))

  /**
   * Sorted by name so the root's children have a stable order.
   */
  private def nodesOfType(nodeType: InventoryNodeType.Value) = containerNodesByMoId.values.filter(_.nodeType == nodeType).toList.sortBy(_.name)

}

object ResourceTree {
  /**
   * Process-wide setting passed as maxAtLevel when rendering the top node; it is 0 until something
   * assigns it.
   */
  var autoExpandMaxChildren = 0
}
