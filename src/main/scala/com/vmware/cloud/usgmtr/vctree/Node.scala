/*
 * Models an inventory tree in which each Node holds its children in a map and can be deep-copied,
 * filtered for display and turned into TreeJson. save() walks the tree parent-first. For each node
 * it asks the Inventory actor for the stored item by vcId and moId, waiting for the reply, and
 * sends a Save message only when the item is new or has changed. NodeKey identifies a node by
 * type, vcId and moId.
 */
package com.vmware.cloud.usgmtr.vctree

import scala.concurrent.Await
import akka.pattern.ask
import akka.util.Timeout

import java.util.concurrent.TimeUnit
import com.vmware.cloud.usgmtr.collect.mngobj.Parented
import com.vmware.cloud.usgmtr.commons.{Loggable, TimeUtil}
import com.vmware.cloud.usgmtr.schema.{Inventory, InventoryItem, InventoryMsgs, InventoryNodeType}

import scalaz.Scalaz._

case class Node(nodeType: InventoryNodeType.Value,
                vcId: Int,
                moId: String,
                name: String,
                parentMoId: String,
                opResourcePoolMoId: Option[String] = None,
                poweredOnVm: Boolean = false,
                var inCurrentInventory: Boolean = true
               ) extends Parented with Loggable {
  val parentMorVal: String = parentMoId

  var children: Map[String, Node] = Map()

  def cloneNode(): Node = {
    // Copies this node's fields and recursively clones its children
    val childrensCopyFrom = children
    new Node(nodeType, vcId, moId, name, parentMoId, opResourcePoolMoId, poweredOnVm, inCurrentInventory) {
      children = childrensCopyFrom.map { case (key, node) =>
        (key, node.cloneNode())
      }
    }
  }

  def displayClass: String = {
    nodeType.toString + (if (poweredOnVm) "On" else "")
  }

  /**
   * With None, every child is kept; with Some set, only children equal to a member of it are kept.
   * The result is sorted by lowercased name, so "b" and "A" come out as "A", "b".
   */
  def filteredChildren(opIncludeNodes: Option[Set[Node]]): List[Node] = {
    (opIncludeNodes.map { includeNodes =>
      children.filter { case (_, child) =>
        includeNodes.contains(child)
      }
    } | children).values.toList.sortBy(_.name.toLowerCase)
  }

  /**
   * Only direct children are checked: a Folder child named datastore, host or vm is dropped when
   * its flag is false.
   */
  def filterFolders(showDatastore: Boolean, showHost: Boolean, showVM: Boolean): Unit = {
    this.children = this.children.filter { case (_, node) =>
      ! (! showDatastore && node.nodeType == InventoryNodeType.Folder && node.name == "datastore" ||
         ! showHost      && node.nodeType == InventoryNodeType.Folder && node.name == "host" ||
         ! showVM        && node.nodeType == InventoryNodeType.Folder && node.name == "vm"
      )
    }
  }

  def json: TreeJson = {
    TreeJson(this)
  }

  def parentMoIds: Seq[String] = {
    // The resource pool comes first, then the parent, and equal ids collapse, so Some("p") with
    // parent "p" gives Seq("p").
    Seq(opResourcePoolMoId, Some(parentMoId)).flatten.distinct
  }

  def save(): Unit = {
    implicit val timeout: Timeout = Timeout(60, TimeUnit.SECONDS)
    // Blocks the caller for up to 60 seconds; if it times out, the exception stops this node and
    // its children from being saved.
    val opOldItem = Await.result(
      Inventory.inventory ? InventoryMsgs.Get(InventoryMsgs.Key(vcId, moId)), timeout.duration).asInstanceOf[Option[InventoryItem]]

    val opNewOrChangedItem =
      opOldItem match {
        case Some(oldItem) =>
          if (changed(oldItem)) {
            def befAft(name: String, bef: String, aft: String): Option[String] = if (bef == aft) None else Some(s"$name: $bef -> $aft")
            val beforeAndAfters: List[String] = List(
              befAft("name", oldItem.name, name),
              befAft("parent moref", oldItem.parentMoId, parentMoId)
            ).flatten
            logInfo(s"Changing $nodeType $moId ${beforeAndAfters.mkString(", ")}")
            Some(oldItem.copy(
              name = name, parentMoId = parentMoId,
              resourcePoolMoId = opResourcePoolMoId orElse oldItem.resourcePoolMoId
            ))
          } else {
            None
          }
        case None =>
          logDebug(s"Saving $nodeType $moId $name -> $parentMoId")
          Some(InventoryItem(0,
            vcId,
            nodeType,
            moId,
            name,
            parentMoId,
            opResourcePoolMoId,
            TimeUtil.tsNow,
            None))
      }
    opNewOrChangedItem foreach { newOrChangedItem =>
      Inventory.inventory ! InventoryMsgs.Save(newOrChangedItem)
    }
    // Each child is saved only after its parent's Save message has been sent.
    children foreach { childPair =>
      childPair._2.save()
    }
  }

  def key: NodeKey = {
    NodeKey(nodeType, vcId, moId)
  }

  private def changed(oldItem: InventoryItem) = {
    oldItem.name != name  ||
      oldItem.parentMoId != parentMoId  ||
      (oldItem.resourcePoolMoId.flatMap { mr => opResourcePoolMoId.map { mr != _ } } | false)
  }
}

case class NodeKey(nodeType: InventoryNodeType.Value, vcId: Int, moId: String)
