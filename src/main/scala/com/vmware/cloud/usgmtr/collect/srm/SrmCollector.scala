/*
 * Gathers the VMs protected by an SRM server's protection groups, once a day at a configured hour
 * or every hour, and sends their names and UUIDs to the service. collect checks the hour and the
 * peer vCenter hostname, then processVmsForServer connects to SRM and keeps only groups in
 * interesting states. It splits their VMs into local and remote by group state and looks each
 * moRef up in the local or the peer vCenter's inventory. Unmatched moRefs are logged and dropped,
 * and the distinct matches go out in one SaveSrm message.
 */
package com.vmware.cloud.usgmtr.collect.srm

import java.net.URL

import scala.collection.JavaConverters._

import com.vmware.apputils.srm.ServiceConnection
import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.collect._
import com.vmware.cloud.usgmtr.schema.UmSchema
import com.vmware.srm.SrmProtectionGroupProtectedVm
import com.vmware.vim25.ManagedObjectReference

import org.scala_tools.time.Imports._
import org.squeryl.PrimitiveTypeMode._

import scalaz.Scalaz.{ToBooleanOpsFromBoolean, ToOptionOpsFromOption, stringInstance}

import com.vmware.cloud.usgmtr.commons.ServerType._
import com.vmware.cloud.usgmtr.commons.UmMessageType._

/* Collects the VMs that are protected inside a protection group of the given SRM server.
 */
private[collect] object SrmCollector extends AttachedCollector(srmServers) with UmServiceNotifier {
   import State._

   /**
    * Mutable, so it can be set from outside this object; it is compared with the current hour on
    * every collect call.
    */
   var collectionHour = 0 //The hour of the day at which to collect SRM data
   val EveryHour = -1 //Collect every hour; otherwise collectionHour is 0 - 23

   /**
    * Runs processVmsForServer only when the hour matches and a peer vCenter hostname is recorded
    * for this vCenter's id; otherwise it logs and returns.
    */
   def collect(implicit vcServer: VcServerT, srmUrl: URL, version: String, messages: CollectionMsgQueue): Unit = {
      val srmHostname = srmUrl.getHost
      val opPeerVcServerHostname = srmPeerHostnamesByVcId.get(vcServer.id)
      val now = DateTime.now
      val hourOfDay = now.getHourOfDay
      val serverDesc = s"SRM server $srmHostname of vCenter Server ${vcServer.host}"

      def getNameAndUuids(localProtectedVms: Seq[SrmProtectionGroupProtectedVm], remoteProtectedVms: Seq[SrmProtectionGroupProtectedVm],
         remoteVcServer: VcServerT) = {

         lazy val empty = Seq[NameAndUuid]()

         // An empty side skips its inventory lookup, so the remote vCenter is only queried when
         // remote VMs exist.
         val foundLocally = localProtectedVms.isEmpty ? empty | matchVmsByMoId(localProtectedVms, localNameAndUuidByMoIdForVc(vcServer.id), false)
         val foundRemotely = remoteProtectedVms.isEmpty ? empty | matchVmsByMoId(remoteProtectedVms, Vc.nameAndUuidByMoId(remoteVcServer), true)

         (foundLocally ++ foundRemotely). //Look for the VMs in both the local and the remote VC
            distinct //Eliminate duplicates
      }

      def processVmsForServer(srmUrl: URL, peerVcHost: String, serverDesc: String, srmVer: String) = {
         //Return the local and remote protected VMs separately
         def getAndSplitProtectedVms(srmUserName: String, srmPassword: String) =
            Srm.withConnection(srmUrl, srmUserName, srmPassword, srmVer) { connection =>
               val service = connection.getService
               val vms = protectionGroups(connection).flatMap { protGroup =>
                  val servInfo = service.getInfo(protGroup)
                  val groupState = service.getProtectionState(protGroup)
                  logInfo(s"Information for ${protGroup.getType} (moRef: ${protGroup.getValue}) - Name: ${servInfo.getName}, Description: ${servInfo.getDescription}," +
                  s" Type: ${servInfo.getType}, Group state: $groupState")
                  // Groups outside interestingStates contribute nothing; local-state groups become
                  // Left and all other interesting states become Right, which
                  // getAndSplitProtectedVms then flattens into two VM lists.
                  if (States.interestingStates contains groupState) {
                     // A null list from SRM becomes an empty array.
                     val vms = Option(service.listProtectedVms(protGroup)).map(_.asScala.toArray) | Array[SrmProtectionGroupProtectedVm]()
                     logInfo(s"VM moRefs: ${if (vms.isEmpty) "none" else vms.map(_.getVm.getValue).sorted.mkString(", ")} for VC with id: ${vcServer.id}")
                     Some(if (States.localStates.contains(groupState)) Left(vms) else Right(vms))
                  } else None
               }

               (vms.flatMap(_.left.toOption).flatten, vms.flatMap(_.right.toOption).flatten)
            }

         logInfo(s"Collecting from $serverDesc")
         val (localProtectedVms, remoteProtectedVms) = getAndSplitProtectedVms(vcServer.userName, vcServer.password)
         // The peer row is looked up by hostname inside a transaction and its decrypted form
         // wrapped as a VcServerT; this val is evaluated even when the remote list is empty.
         val remoteVcServer = transaction{ VcServerT(UmSchema.vcServers.where(_.host === peerVcHost).headOption.get.decrypted) } //won't be called if None
         // With no matched VMs, nothing is sent.
         getNameAndUuids(localProtectedVms, remoteProtectedVms, remoteVcServer) match {
            case Nil =>
            case x => ServiceSender.send(SaveSrm(x))
         }
      }

      // For example, with collectionHour 3 a run at hour 14 is skipped, while with collectionHour
      // -1 every hour collects.
      if (hourOfDay != collectionHour && collectionHour != EveryHour) logInfo(s"Skipping collection for $serverDesc: current hour = $hourOfDay, SrmCollectionHour = $collectionHour. SRM will collect again at hour $collectionHour.")
      else opPeerVcServerHostname.map(peerVcServerHostname => withNotices(processVmsForServer(srmUrl, peerVcServerHostname, serverDesc, version))).getOrElse {
         // The missing peer is both logged and posted as an informational notice with the usual
         // expiry.
         val msg = s"Skipping collection for $serverDesc because no peer vCenter Server is configured."
         logWarn(msg)
         sendNotice(msg, Info, TypicalExpiresSecs)
      }
   }

   //Match MoIds to Names & UUIDs; log and skip those not found.
   private def matchVmsByMoId(protectedVms: Seq[SrmProtectionGroupProtectedVm], nameAndUuidByMoId: Map[String, NameAndUuid], remote: Boolean): Seq[NameAndUuid] = {
      // Each protected VM becomes Left(moId) when the map lacks it, or Right(its group entry
      // paired with its name and UUID) when it is found.
      val missingAndOk = protectedVms.map { protectedVm =>
         val moId = protectedVm.getVm.getValue
         val opFoundVm = nameAndUuidByMoId.get(moId).map(vmNameId => Right(ProtGroupAndNameAndUuid(protectedVm, vmNameId)))
         opFoundVm.getOrElse(Left(moId))
      }

      val where = remote ? "remote" | "local"
      logMissingVms(missingAndOk.flatMap(_.left.toOption), where)

      val oks = missingAndOk.flatMap(_.right.toOption)
      // Found VMs are logged with their SRM states, sorted by moRef.
      logInfo(s"VMs known to the $where VC: " + (if (oks.isEmpty) "none" else fmtPvms(oks.map(_.group), nameAndUuidByMoId)))

      oks.map(_.nameAndUuid)
   }

   private def logMissingVms(missing: Seq[MoId], where: String): Unit = if (missing.nonEmpty) logWarn(s"The $where VMs with the following moRefs were not found: " + missing.mkString(", "))

   private def fmtPvms(pvms: Iterable[SrmProtectionGroupProtectedVm], nameAndUuidsByMoId: Map[MoId, NameAndUuid]) =
      // ~ turns a failed name lookup into the String zero value, so the line is still printed.
      pvms.toSeq.sortBy(_.getVm.getValue).map { pvm =>
         val opNameAndUuid = nameAndUuidsByMoId.get(pvm.getVm.getValue).map(vni => s"${vni.name}, ${vni.biosUuid}")
         s"\nInformation for ${pvm.getVm.getType} (moRef: ${pvm.getVm.getValue}) - (${~opNameAndUuid}): ${pvm.getProtectedVm} (${pvm.getState}) ${pvm.getPeerProtectedVm} (${pvm.getPeerState})"
      }.mkString(", ")

   private type MissingAndOk = Seq[Either[MoId, ProtGroupAndNameAndUuid]]
   private type Morefs = Array[ManagedObjectReference]
   private type MoId = String

   private case class ProtGroupAndNameAndUuid(group: SrmProtectionGroupProtectedVm, nameAndUuid: NameAndUuid)

   private val emptyMorefs = Array[ManagedObjectReference]()

   /**
    * A null group list from SRM becomes an empty array.
    */
   private def protectionGroups(connection: ServiceConnection): Morefs = Option(
      connection.getService.listProtectionGroups(connection.getServiceContent.getProtection).asScala.toArray) | emptyMorefs
}
