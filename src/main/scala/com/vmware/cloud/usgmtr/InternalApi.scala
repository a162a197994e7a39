/*
 * An actor whose receive replies to the two messages that expect an answer, health pings and
 * change sets, and hands every other message to save. save dispatches by message type to the
 * model's savers, the message collector, the manage page's comet dispatcher or the vCenter saver
 * actor. inErrorByHost is state of this actor alone and is read and changed only from save. It
 * collapses repeats of a vCenter Server's error into one row.
 */
package com.vmware.cloud.usgmtr

import akka.actor.{Actor, Status}
import bootstrap.liftweb.UmActors
import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.comet.ManageCometDispatcher
import com.vmware.cloud.usgmtr.commons.{Loggable, Products, TimeUtil, UmMessageType}
import com.vmware.cloud.usgmtr.commons.umhealth.umHealthPing
import com.vmware.cloud.usgmtr.custvm.RuleManager
import com.vmware.cloud.usgmtr.model._
import com.vmware.cloud.usgmtr.schema.{Collection, CollectionMsg, VcCollectionMsg}
import com.vmware.cloud.usgmtr.schema.UmSchema.{collectionMsgs, collections, vcCollectionMsgs}
import org.joda.time.DateTime
import org.squeryl.PrimitiveTypeMode._

/**
 * The collector's way into the application (Collector.opInternalApi): each ApiMessage the
 * collectors send is written to the database or shown to the user. ProcessChangeSets, which the
 * collector waits for, is answered once saved (a Status.Failure if that failed). The messages of a
 * vCenter Server save go to the vCenter saver.
 */
class InternalApi extends Actor with Loggable {

  /** The message (VcCollectionMsg id) each vCenter Server whose monitor failed last reported, until it reconnects. */
  private var inErrorByHost = Map[String, Int]()

  def receive: Receive = {
    // Replies to a health ping with the ping's own response string.
    case ping: umHealthPing => sender ! ping.respondStr
    case m: ProcessChangeSets =>
      // The reply is "saved" or a Status.Failure, so a collector that asked gets a failed future
      // carrying the exception instead of waiting for a timeout.
      sender ! (try {
        ChangeSetProcessor.process(m.vcServerId, m.changeSets, m.fullInventory)
        "saved"
      } catch {
        case e: Exception =>
          logError(s"Saving the changes of vCenter Server ${m.vcServerId} failed", e)
          Status.Failure(e)
      })
    case m =>
      // Every other message gets no reply, and a failure in saving it is only logged, so the actor
      // keeps running.
      try save(m) catch { case e: Exception => logError(s"Saving $m failed", e) }
  }

  private def save(m: Any): Unit = m match {
    case Notice(_, text, msgType, opExpiresSecs) =>
      // With an expiry in seconds the notice is added with it; without one the two-argument add is
      // used.
      opExpiresSecs.map(MainMsgCollector.add(text, msgType, _)).getOrElse(MainMsgCollector.add(text, msgType))
    case NotifyCollectionFinished(start, errors) =>
      transaction {
        // The collection row and its messages go in one transaction. Each message gets id 0 so the
        // insert assigns a new id, and it is linked to the new collection's id.
        val collection = collections.insert(Collection(start))
        errors.foreach(e => collectionMsgs.insert(e.copy(id = 0, collectionId = collection.id)))
      }
      // The rules are reapplied hourly, once the collection's results are saved.
      RuleManager.rebuildLinkIndex()
    case NotifyVcCollectionMsg(TimeHostnameMsg(time, host, msg)) => transaction {
      val ts = TimeUtil.toTs(time)
      // A repeated message while the host stays in error only updates the remembered row. For
      // example, the same text three times gives one row with occurs 3 and lastTime of the third
      // report. A different text, or a remembered row no longer found, inserts a new row that
      // becomes the host's current one.
      inErrorByHost.get(host).flatMap(vcCollectionMsgs.lookup(_)).filter(_.message == msg) match {
        case Some(repeated) => vcCollectionMsgs.update(repeated.copy(lastTime = ts, occurs = repeated.occurs + 1))
        case None => inErrorByHost += host -> vcCollectionMsgs.insert(VcCollectionMsg(0, ts, ts, 1, host, msg)).id
      }
    }
    // After this, the host's next error starts a new row even if its text is unchanged.
    case RemoveVcFromInerrorQueue(host) => inErrorByHost -= host
    case m: PassToVcSaver => UmActors.vcenterSaver forward m
    // Only when credentialsOk gives an id is that server list reloaded on the manage page and the
    // notice shown.
    case c: CredentialsOk => GeneralSaver.credentialsOk(c).foreach { id =>
      ManageCometDispatcher ! ManageCometDispatcher.ReloadServers(c.serverType, Some(id))
      MainMsgCollector.add(s"${Products.names(c.serverType)} ${c.host} was saved", UmMessageType.Info, MainMsgCollector.TypicalExpiresSecs)
    }
    case SaveLicenses(vcServerId, licenses, updateHosts) => Licenses.save(vcServerId, licenses, updateHosts)
    case SaveVC40Results(results, vcServerId, saveResourceTree) => ChangeSetProcessor.process40(results, vcServerId, saveResourceTree)
    case m: SaveVcd => Vcd.save(m)
    case m: SaveDR => Vcd.saveDR(m)
    case m: SaveNsx => GeneralSaver.saveNsx(m, TimeUtil.tsNow)
    case m: CleanNsxState => GeneralSaver.cleanNsxState(m, TimeUtil.tsNow)
    case m: StopMeterNSX => GeneralSaver.stopMeterNsx(m, TimeUtil.tsNow)
    case m: SaveSrm => GeneralSaver.saveSrm(m, DateTime.now)
    case m: SaveDaas => GeneralSaver.saveDaas(m, DateTime.now)
    case m: SaveVcac => GeneralSaver.saveVcac(m, DateTime.now)
    case m: SaveVcops => VcOpsServer.saveVcops(m)
    case SaveVcopsForVc(vcServerId, opExtension) => VcOpsServer.saveForVc(vcServerId, opExtension)
    case m: SaveVrops => VrOps.save(m)
    case m: UpdateVropsInfo => VrOps.updateInfo(m)
    case m: SaveVsan => Clusters.save(m)
    case m: SaveStorageFeatureStatus => Clusters.saveStorageFeatureStatus(m)
    case m: CheckDisabledVsan => Clusters.checkDisabled(m)
    case SaveVcInstanceUuids(datas) => VcServer.saveInstanceUuids(datas)
    // Unknown messages are logged and dropped.
    case other => logWarn(s"Unexpected message: $other")
  }
}
