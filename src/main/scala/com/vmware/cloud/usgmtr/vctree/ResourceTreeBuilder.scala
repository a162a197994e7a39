package com.vmware.cloud.usgmtr.vctree

import com.vmware.cloud.usgmtr.collect.mngobj.{Obj, Parented, VirtualApp}
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.schema.{InventoryItem, InventoryNodeType, UmSchema}
import com.vmware.vim25.VirtualMachinePowerState
import java.text.NumberFormat
import org.squeryl.PrimitiveTypeMode._

/** Current resource tree element
  *
  * @param objsMap - Map keyed by managed object type name of Obj's containing all inventory items except VMs
  * @param vmTreeInfos - VmTreeInfo's for all VMs
  */
case class CurrentInventory(objsMap:Map[String, Seq[Obj]], vmTreeInfos:Iterable[VmTreeInfo])
case class VmTreeInfo(moId:String, vmName:String, powerState:VirtualMachinePowerState,
    opParentVappMoId:Option[String], opParentFolderMoId:Option[String], opResourcePoolOrVappMoId:Option[String])

object ResourceTreeBuilder extends Loggable {
  /** Merge the current VC resource tree with the resource tree from the DB (if available). Prune any empty nodes
    * remaining in the DB tree.
    *
    * @param opCurrentInventory - VC resource tree (None if not available)
    * @param vcServerId - ID of the VC server whose inventory items are read from the DB
    * @return Tuple of Map of all container nodes keyed by node MoID and Map of all VM nodes keyed by node MoID
    */
  def merge(vcServerId:Int, opCurrentInventory:Option[CurrentInventory]):(Map[String, Node], Map[String, Node]) = {
    val invItemsByType:Map[InventoryNodeType.Value, Iterable[InventoryItem]] = from(UmSchema.inventoryItems)(ii =>
      where(ii.vcServerId === vcServerId) select ii).groupBy(_.nodeType)
    val fmt = NumberFormat.getInstance
    logInfo(invItemsByType.map(t => s"${t._1}: ${fmt.format(t._2.size)}").toSeq.sorted.mkString(", "))

    // Nodes of the given type read from the database tree
    def createNodesFromDatabase(nodeType:InventoryNodeType.Value):Set[Node] =
      // A node type with no database rows yields an empty set.
      invItemsByType.get(nodeType).map(_.toList.map(InventoryItemToNode(_))).getOrElse(Nil).toSet
    /** Create nodes that are only in the database tree
      *
      * @param vcNodes - Nodes for this NodeType created from the current VC inventory
      * @param nodesFromDatabase - Nodes for this NodeType created from the database tree
      * @return Database nodes missing from vcNodes, marked as not in the current inventory
      */
    def nodesOnlyInDatabase(vcNodes:Set[Node], nodesFromDatabase:Set[Node]):Set[Node] = {
      val keys = vcNodes.map(_.key)
      // Database nodes that VC also reports are matched by key and dropped, so the VC copy takes
      // their place. The ones left are flagged as not current.
      nodesFromDatabase.withFilter(nd => !keys.contains(nd.key)).map(_.copy(inCurrentInventory=false))
    }

    case class NI(nodeType:InventoryNodeType.Value, key:String) {
      private val nodesFromDatabase = createNodesFromDatabase(nodeType)
      val nodes = opCurrentInventory.map{ci =>
        val vcNodes = ci.objsMap.get(key).toSeq.flatMap(_.map(o =>
          Node(nodeType, vcServerId, o.moId, o.name, o.parentMoId))).toSet
        (nodesOnlyInDatabase(vcNodes, nodesFromDatabase) ++ vcNodes).toSeq
      }.getOrElse(nodesFromDatabase.toSeq)
    }
    // If two types share a MoID, the later entry here wins in nodesByMoId.
    val nis = Seq(
      NI(InventoryNodeType.Host, "HostSystem"),
      NI(InventoryNodeType.ClusterComputeResource, "ClusterComputeResource"),
      NI(InventoryNodeType.ComputeResource, "ComputeResource"),
      NI(InventoryNodeType.Datacenter, "Datacenter"),
      NI(InventoryNodeType.Datastore, "Datastore"),
      NI(InventoryNodeType.Folder, "Folder"),
      NI(InventoryNodeType.Vapp, "VirtualApp"),
      NI(InventoryNodeType.ResourcePool, "ResourcePool")
    )

    // Map of all container nodes keyed by MoID
    val nodesByMoId:Map[String, Node] = nis.flatMap(_.nodes).map(node => node.moId -> node).toMap

    // Parents and children are looked up in nodesByMoId, so only nodes already in that map get
    // linked. Children are mutated in place.
    nis.foreach(ni => plugIntoParents(ni.nodes, nodesByMoId))

    // Pruning reassigns this var. Node children are still shared with nodesByMoId.
    var containerNodesByMoId = nodesByMoId

    /** Remove all empty nodes (from database) not in current inventory, i.e., nodes that have no children
      * NOTE: Removing a node may make its parent a leaf node so continue until no empty leaf nodes found
      */
    def removeEmptyNodes():Unit = {
      // Nodes in the current inventory are never pruned. Removing a leaf can leave its parent
      // childless, so this recurses until a pass finds nothing to remove.
      val emptyNodes = containerNodesByMoId.values.filter(n => !n.inCurrentInventory && n.children.isEmpty).toSet
      if (emptyNodes.nonEmpty) {
        val emptyNodeMoIds = emptyNodes.map(_.moId)
        containerNodesByMoId --= emptyNodeMoIds
        containerNodesByMoId.values.foreach(n => n.children --= emptyNodeMoIds)
        removeEmptyNodes()
      }
    }

    // Add all VMs to their parent containers and build the map of VM nodes
    val vmNodesFromDatabase = createNodesFromDatabase(InventoryNodeType.Vm)
    val vmNodesByMoId:Map[String, Node] = {
      val nodes = opCurrentInventory.map { ci =>
        val (okVmTreeInfos, badVmTreeInfos) =
          ci.vmTreeInfos.partition(vm => vm.opParentVappMoId.isDefined || vm.opParentFolderMoId.isDefined)
        // VMs with neither parent nor parent vApp are ignored
        if (!badVmTreeInfos.isEmpty) logWarn("Ignoring (for rules) VMs with neither parent nor parentVapp: " +
            badVmTreeInfos.map(vm => s"${vm.moId} ${vm.vmName}").mkString(", "))
        // The .get cannot fail because the partition kept only VMs with a vApp or folder parent.
        // The vApp parent wins when both are set.
        val vcNodes = okVmTreeInfos.map(vmTreeInfo => Node(InventoryNodeType.Vm, vcServerId, vmTreeInfo.moId,
          vmTreeInfo.vmName, vmTreeInfo.opParentVappMoId.getOrElse(vmTreeInfo.opParentFolderMoId.get),
          vmTreeInfo.opResourcePoolOrVappMoId, vmTreeInfo.powerState == VirtualMachinePowerState.POWERED_ON)).toSet
        nodesOnlyInDatabase(vcNodes, vmNodesFromDatabase) ++ vcNodes
      }.getOrElse(vmNodesFromDatabase)
      if (!nodes.isEmpty) {
        logDebug("Adding VMs to parent containers")
        logDebug("VM Name\tMO ID\tCurrent\tParent Name\tMO ID\t...")
      }
      // Sorting by name only orders the debug log lines. A duplicate MoID keeps the last node.
      nodes.toSeq.sortBy( _.name).map { vmNode =>
        addVmToParents(vmNode, containerNodesByMoId)
        vmNode.moId -> vmNode
      }.toMap
    }

    // Hacky: Get rid of anything called "network" as a child of a Datacenter
    val delDataCenterChildrenNames = Set("network")
    containerNodesByMoId.values.filter(_.nodeType == InventoryNodeType.Datacenter).foreach { dc =>
      // Only the named child itself is removed from the container map.
      val (toDel, toKeep) = dc.children.partition(c => delDataCenterChildrenNames.contains(c._2.name))
      containerNodesByMoId --= toDel.keys
      dc.children = toKeep
    }

    // Runs after VMs are attached. Otherwise a database container holding only VMs would look
    // empty and be pruned.
    removeEmptyNodes()
    containerNodesByMoId -> vmNodesByMoId
  }

  def addVmToParents(vmNode:Node, containerNodesByMoId:Map[String, Node]):Unit = {
    val inv = if (vmNode.inCurrentInventory) "Y" else "N"
    val buf = new StringBuffer(s"${vmNode.name}\t${vmNode.moId}\t$inv")
    // The VM is added under every listed parent. Parents that cannot be found are logged as
    // "Missing!" and skipped.
    vmNode.parentMoIds.foreach {parentMoId=>
      val parentName = containerNodesByMoId.get(parentMoId).map {parentNode=>
        parentNode.children += vmNode.moId -> vmNode
        parentNode.name
      }.getOrElse("Missing!")
      buf.append(s"\t$parentName\t$parentMoId")
    }
    logDebug(buf)
  }

  private def plugIntoParents(items:Seq[Parented], containerNodeMap:Map[String, Node]):Unit = {
    def getParentNodes(item:Parented):Seq[Node] = {
      val moIds = item match {
        // A vApp may hang under its parent, its folder and its parent vApp all at once.
        case vApp:VirtualApp => Seq(Some(vApp.parentMoId), vApp.opParentFolderMoId, vApp.opParentVappMoId).flatten
        case _ => Seq(item.parentMoId)
      }
      // Blank MoIDs count as no parent. Only the root "Datacenters" folder is expected to have
      // none, so it is not warned about.
      val nonBlankMoIds = moIds.filter(_.nonEmpty)
      if (nonBlankMoIds.isEmpty) {
        item match {
          case node:Node if node.nodeType == InventoryNodeType.Folder && node.name == "Datacenters" =>
          case _ => logWarn(s"$item has no parent (expected for the root folder)")
        }

      }
      // Parents missing from the map are logged and skipped instead of failing.
      nonBlankMoIds.flatMap {mi=> containerNodeMap.get(mi) match {
        case None => logWarn(s"$mi not found in containerNodeMap "); None
        case Some(n) => Some(n)
      }}
    }

    items.foreach {item=>
      containerNodeMap.get(item.moId).foreach {itemNode=>
        getParentNodes(item).foreach {parentNode=>
          parentNode.children += itemNode.moId -> itemNode
        }
      }
    }
  }
}
