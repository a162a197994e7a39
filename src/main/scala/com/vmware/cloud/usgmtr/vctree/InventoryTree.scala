/*
 * Builds and keeps up to date a tree of inventory nodes (datacenters, folders, pools, vApps,
 * compute resources, clusters, hosts and VMs) for each vCenter server. A full inventory, given
 * either as change sets or as collection results, becomes a map from managed-object type to
 * name/parent triples plus a list of VmTreeInfo records. buildResourceTree turns these into a new
 * ResourceTree, saves it, stores it in ResourceState and notifies the rules comet dispatcher. An
 * incremental batch instead patches the tree already held in ResourceState with ENTER, MODIFY and
 * LEAVE updates, and a VM that leaves also has its VM history marked deleted.
 */
package com.vmware.cloud.usgmtr.vctree

import org.joda.time.DateTime
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.ResourceState
import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.collect.CollectionResults
import com.vmware.cloud.usgmtr.collect.mngobj.VirtualMachine40
import com.vmware.cloud.usgmtr.collect.mngobj.VmProps
import com.vmware.cloud.usgmtr.collect.vc.PropRdr
import com.vmware.cloud.usgmtr.comet.RulesCometDispatcher
import com.vmware.cloud.usgmtr.comet.UpdateResourceTree
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.commons.TimeUtil._
import com.vmware.cloud.usgmtr.model.ChangeSetProcessor.NameAndParent
import com.vmware.cloud.usgmtr.model.ChangeSetsByType
import com.vmware.cloud.usgmtr.schema.InventoryNodeType
import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.cloud.usgmtr.schema.VmHistory
import com.vmware.vim25.ObjectUpdateKind
import com.vmware.vim25.VirtualMachinePowerState

object InventoryTree extends Loggable {

   /**
    * Guards init so a repeated call does not rebuild the trees; it is set only after every server
    * has been processed.
    */
   var initDone = false
   // Runs on first access to the object. Each known server is processed as a full inventory with
   // an empty change set, giving a tree with no containers and no VMs.
   init()

   def init() : Unit = {
      if (!initDone) {
         vcServers foreach { vcServer =>
            processInventoryTree(vcServer.id, true, new ChangeSetsByType(Nil), toTs(DateTime.now))
         }
         initDone = true
      }
   }

   def processInventoryTree(vcServerId : IntType
                           ,fullInventory : BooleanType
                           ,changeSetsByType : ChangeSetsByType
                           ,timeNow : TimestampType 
                           ) : Unit = {
      // get returns an Option of a sequence, so toSeq.flatten yields an empty sequence when the
      // batch has no VirtualMachine group.
      val vmChangeSets = changeSetsByType.groupedChangeSets.get("VirtualMachine").toSeq.flatten 
      if (fullInventory) {
         val moAndParentsByMoType = createNameAndParentsByMoType(changeSetsByType)
         val vmTreeInfos = createVmTreeInfos(vmChangeSets)
         buildResourceTree(vcServerId, moAndParentsByMoType, vmTreeInfos)
      } else {
         // An incremental batch is applied only if a tree already exists for this server;
         // otherwise the batch is dropped without a log.
         ResourceState.resourceTree(vcServerId) foreach { tree =>
            // Containers are patched before VMs, so folders or pools entering in this batch are
            // already in the tree when VM nodes naming them as parents are added.
            updateTreeContainerNodes(tree, changeSetsByType)
            updateTreeVmNodes(vcServerId, tree, vmChangeSets, timeNow)
         }
      }
   }

   /**
    * VC 4.0 results always rebuild the whole tree; there is no incremental path.
    */
   def processInventory4VC40(vcServerId : Int, collectionResults : CollectionResults) : Unit = {
      val moAndParentsByMoType = createNameAndParentsFromCollectionResults(Some(collectionResults))
      val vmTreeInfos = createVmTreeInfosFromCollectionResults(collectionResults.virtualMachines)
      buildResourceTree(vcServerId, moAndParentsByMoType, vmTreeInfos)      
   }   

   def createNameAndParentsFromCollectionResults(collectionResults : Option[CollectionResults]) : Map[String, Seq[NameAndParent]] = {
      import InventoryNodeType._

      // Pairs a node type with a function that pulls its objects out of the results. naps is
      // computed when the case class is built: it is empty when there are no results, and toSet
      // drops duplicate (moId, name, parent) triples. folderParent is set only for VirtualApp and
      // is not read here.
      case class NIC(
         nodeType : InventoryNodeType.Value
         ,fn : CollectionResults => Iterable[com.vmware.cloud.usgmtr.collect.mngobj.Obj]
         ,folderParent : Boolean = false) {
            val naps = {
               collectionResults.map { results =>
                  (fn(results) map {o => NameAndParent(o.moId,o.name,o.parentMoId)}).toSet.toSeq
               }.getOrElse(Seq())
            }
         }

      val moTypes = Seq(
         "Datacenter"
        ,"Folder"
        ,"ResourcePool"
        ,"VirtualApp"
        ,"ComputeResource"
        ,"ClusterComputeResource"
        ,"HostSystem"
      )
      // Unlike createNameAndParentsByMoType, this map has no Datastore entry.
      moTypes.map { moType =>
         val nic = moType match {
            case "Datacenter" =>
               NIC(Datacenter,(x) => x.datacenters)
            case "Folder" =>
               NIC(Folder,(x) => x.folders)
            case "ResourcePool" =>
               NIC(ResourcePool,(x) => x.resourcePools)
            case "VirtualApp" =>
               NIC(Vapp,(x) => x.virtualApps, true)
            case "ComputeResource" =>
               // The clusters collection holds both kinds; isCluster splits it, so a standalone
               // compute resource goes under ComputeResource and a real cluster under
               // ClusterComputeResource.
               NIC(ComputeResource,(x) => x.clusters.filterNot(_.isCluster))
            case "ClusterComputeResource" =>
               NIC(ClusterComputeResource,(x) => x.clusters.filter(_.isCluster))
            case "HostSystem" =>
               NIC(Host,(x) => x.hosts)
         }
         moType -> nic.naps
      } toMap
   }

   /**
    * The parent vApp is always None here; the folder parent comes from the folder reference's
    * value and the pool or vApp parent from its moId.
    */
   def createVmTreeInfosFromCollectionResults(vms : Seq[VirtualMachine40]) : Seq[VmTreeInfo] = {
      vms map { vm =>
         VmTreeInfo(vm.moId
                   ,vm.vmName 
                   ,vm.runtime.getPowerState
                   ,None 
                   ,vm.opParentFolder.map(_.getValue)
                   ,vm.opResourcePoolOrVapp.map(_.moId)
                   )
      }
   }   

   private def createNameAndParentsByMoType(changeSetsByType : ChangeSetsByType) = {
      val moTypes = Seq(
         "Datacenter"
        ,"Datastore"
        ,"Folder"
        ,"ResourcePool"
        ,"VirtualApp"
        ,"ComputeResource"
        ,"ClusterComputeResource"
        ,"HostSystem"
      )
      moTypes.map { moType =>
         val mapEntry =
            // Each change set of this type yields an Option, and flatten drops those without a
            // name. A missing parent, or one that is not a MoRef, becomes an empty string.
            changeSetsByType.withType(moType) { (cs,pr) =>
               val parentString = 
                  pr.propsMap.get("parent").map(_.opValue) match {
                     case Some(Some(parent : MoRef @unchecked)) => parent.moId
                     case _ => ""
                  }
               pr.ps("name").map(NameAndParent(cs.moId,_,parentString))
            }.flatten
         moType -> mapEntry
      }.toMap
   }

   /**
    * VM change sets lacking either a name or a power state are dropped, since both flatMap and map
    * then yield nothing.
    */
   private def createVmTreeInfos(changeSets : Iterable[ChangeSet] ) = {
      changeSets map { cs =>
         val pr = new PropRdr(cs.props)
         (cs, pr)
      } flatMap { case (changeSet,pr) =>
         pr.ps(VmProps.Name) flatMap { vmName =>
            pr[VirtualMachinePowerState](VmProps.PowerState) map { powerState =>
               VmTreeInfo(
                   changeSet.moId
                  ,vmName
                  ,powerState
                  ,pr[MoRef]("parentVApp").map(_.moId)
                  ,pr[MoRef]("parent").map(_.moId)
                  ,pr[MoRef](VmProps.RsrcPool).map(_.moId)
                  )
            }
         }
      }
   }

   private def buildResourceTree(vcServerId : Int
                                ,objs : Map[String, Seq[com.vmware.cloud.usgmtr.collect.mngobj.Obj]]
                                ,vmTreeInfos : Iterable[VmTreeInfo]) = {
      // When the server id is unknown, only an error is logged: nothing is saved, stored or
      // dispatched, and any earlier tree stays in ResourceState.
      vcServers.lookup(vcServerId) match {
         case Some(vcServer) =>
            val resourceTree = new ResourceTree(vcServer,objs,vmTreeInfos)
            // The tree is saved and stored before the UpdateResourceTree message is sent, so
            // listeners reacting to it can read the new tree.
            resourceTree.save
            ResourceState.setResourceTree(vcServer.id, resourceTree)
            RulesCometDispatcher.!(UpdateResourceTree)
         case _ =>
            logError("Can't save resource tree because no VC with ID " + vcServerId + " was found")
      }
   }

   private def updateTreeContainerNodes(tree : ResourceTree, changeSetsByType : ChangeSetsByType) = {
      InventoryNodeType.containers foreach { iType =>
         changeSetsByType.withType(iType.toString) { (cs,pr) =>
            cs.kind match {
               case ObjectUpdateKind.ENTER =>
                  // ENTER adds a node only when both name and parent are present; a container
                  // without a parent is skipped.
                  pr.ps(VmProps.Name).foreach { name =>
                     pr[MoRef](VmProps.Parent).foreach { parent =>
                        tree.addNode(iType, cs.moId, name, parent.moId, None)
                     }
                  }

               case ObjectUpdateKind.MODIFY =>
                  // MODIFY only moves the container; a name change is not applied to the tree.
                  pr[MoRef](VmProps.Parent).foreach { parent =>
                     tree.reparentContainer(cs.moId, parent.moId)
                  }

               case ObjectUpdateKind.LEAVE =>
                  tree.removeContainer(cs.moId)

               case _ =>
            }
         }
      }
   }

   private def updateTreeVmNodes(vcServerId : Int
                                ,tree : ResourceTree
                                ,vmChangeSets : Iterable[ChangeSet]
                                ,timeNow : TimestampType) = {
      vmChangeSets.foreach { cs =>
         val pr = new PropRdr(cs.props)
         cs.kind match {
            case ObjectUpdateKind.ENTER =>
               // A VM entering without a resource pool is added with None as its pool.
               pr.ps(VmProps.Name).foreach { name =>
                  pr[MoRef](VmProps.Parent).foreach { parent =>
                     tree.addNode(
                        InventoryNodeType.Vm
                       ,cs.moId
                       ,name
                       ,parent.moId
                       ,pr[MoRef](VmProps.RsrcPool).map(_.moId))
                  }
               }

            case ObjectUpdateKind.MODIFY =>
               pr[VirtualMachinePowerState](VmProps.PowerState).foreach { state =>
                  tree.setVmPowerState(cs.moId,state)
               }

               // The power state and parent are checked on their own, so one MODIFY may update
               // both, either or neither.
               pr[MoRef](VmProps.Parent).foreach { newParent =>
                  tree.reparentVm(cs.moId,newParent.moId)
               }

            case ObjectUpdateKind.LEAVE =>
               // The node is marked rather than removed, and the database is then queried by
               // server id and moId. headOption means only the first matching VM row has its
               // history marked deleted at timeNow.
               tree.markVmNotInCurrentInventory(cs.moId)
               from(vms)(vm => 
                  where(vm.vcServerId === vcServerId and vm.moId === cs.moId) 
                  select(vm.id)
               ).headOption foreach { vmId =>
                  VmHistory.markVmDeleted(vmId,timeNow)
               }

            case _ =>
         }
      }
   }

}
