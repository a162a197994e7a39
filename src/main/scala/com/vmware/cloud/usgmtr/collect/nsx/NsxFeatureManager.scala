package com.vmware.cloud.usgmtr.collect.nsx

import com.vmware.cloud.usgmtr.apimsg.{NsxServerT, VcServerT}
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.usgmtr.collect.vc.VCenterBrowser
import org.squeryl.PrimitiveTypeMode._

import scala.collection.mutable

/**
 * Manages all NSX related issues for NSX collection in UM (like topology and feature set).
 */
object NsxFeatureManager extends Loggable {

   // TODO: Handle VC/NSX disconnect or other topology invalidation. Prob same issue for pNSCs (based on edge id, and for vn as well)
   private val vcToNsxTopology: mutable.Map[Int, NsxTopology] = mutable.Map()

   /**
    * Topology can change during collection (for example if we had disconnect from VC or some other issue like missing data)
    * This method will replace the topology of a VC with an empty one, so a new analysis will have to be done for this VC again.
    * @param vcId Representing the VC to be analyzed again.
    */
   def resetTopology(vcId: Int): Unit = {
      // An empty topology is stored rather than the key removed, so getLicenseForVM finds an entry
      // for this VC and does not take its None branch.
      vcToNsxTopology.put(vcId, new NsxTopology)
   }

   /**
    * Called to request a topology analysis to get NSX features and topology mapping based on updated list of workloads
    * Analysis includes getting the latest topology from VC and NSX and queries to backing ESXs
    * @param nsx NSX server details
    * @param vc VC server details
    * @param topologyInfo A stringer builder to get the topology description , empty if failed.
    * @return true if request succeeded
    */
   def updateNsxFeature(nsx: NsxServerT, vc: VcServerT, topologyInfo: StringBuilder): Boolean = {
      logTrace(s"NsxFeatureManager::updateNsxFeature starting request processing for nsx=${nsx.host} and vc=${vc.host} ...")

      // Get the topology from the ESXs backing the workloads.
      val topology = buildNsxTopolgy(nsx, vc)
      if (topology == null) {
         logDebug(s"NsxFeatureManager::updateNsxFeature failed to build topology for nsx=${nsx.host} and vc=${vc.host} vcId=${vc.id}")
      } else {
         val topologyInfoStr = topology.generateInfo(vc)
         logInfo(s"NsxFeatureManager::updateNsxFeature created topology for nsx=${nsx.host} and vc=${vc.host}. vcId=${vc.id}  Got topology:\n${topologyInfoStr}")

         // Combine what we learned about vc/nsx features (if any)
         vcToNsxTopology.put(vc.id, topology)
         // A null builder is allowed; the topology is then only logged and stored.
         if (topologyInfo != null) {
            topologyInfo.append(topologyInfoStr)
         }
      }

      // False leaves both the VC's previous topology in the map and topologyInfo unchanged.
      topology != null
   }

   /**
    * Gets the latest evaluated license for a workload from the topology
    * @param vmId Represents the VmId (MOID) as reported by the NSX topology and VC
    * @param vcId VC ID in our DB (represents the VC which was used to get the workload MOID)
    * @return the license, or None if there is no topology for the VC
    */
   def getLicenseForVM(vmId: String, vcId: Int): Option[Int] = {
      vcToNsxTopology.get(vcId) match {
         case Some(topology) => {
            // A new empty set on each lookup, so nothing carries over between calls.
            topology.getLicenseForVM(vmId, mutable.Set())
         }
         case None => {
            None
         }
      }
   }

   // Stored NSX license of the VM, 0 if the VM is not in the DB
   def getLicenseFromDB(vmId: Int): Int = {
      // No matching row gives 0; with several rows only the first is used.
      val license = vms.where(x => x.id === vmId).headOption match {
         case Some(vm) => vm.nsxUsageLicense
         case None => 0
      }
      logDebug(s"Got from DB NSX license=${license} for vmId=${vmId}")
      license
   }

   private def buildNsxTopolgy(nsx: NsxServerT, vc: VcServerT): NsxTopology = {
      // Declared outside the try so finally can release it; it stays null if the constructor
      // throws.
      var vcBrowser: VCenterBrowser = null
      try {
         vcBrowser = new VCenterBrowser(vc.host, vc.port, vc.userName, vc.password)
         logTrace(s"NsxFeatureManager::buildNsxTopolgy starting for nsx=${nsx.host} and vc=${vc.host} ...")

         val nsxFeatureDet = new NsxFeatureDetector(nsx, vc)
         val topology = new NsxTopology()

         nsxFeatureDet.processEdgeFeatures(topology)
         nsxFeatureDet.processVirtualWiresFeatures(topology, vcBrowser)

         topology.createConnectedVMs(vcBrowser)

         nsxFeatureDet.processServerActivityMonitoring(vc.id, topology)
         nsxFeatureDet.detectFirewallUsage(topology, vcBrowser)

         topology
      } catch {
         case e: Exception =>
            logWarn("Unable to request NSX topology for " + nsx.host, e)
            // Any exception is turned into null, which updateNsxFeature reports as a failed build.
            null
      }
      finally {
         if (vcBrowser != null) {
            vcBrowser.release()
         }
      }
   }
}
