/*
 * Actor that applies configuration and server changes pushed by the service to the shared State
 * and Collector. SetConfiguration replaces every server map and timing setting, marks State as
 * set, and only then starts Collector and the vCenter event monitors. Later messages add or remove
 * single entries, forward work to Collector's child actors, or reschedule collection. Unknown
 * messages are logged as warnings, not failed.
 */
package com.vmware.cloud.usgmtr.collect

import akka.actor.Actor
import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.collect.srm.SrmCollector
import com.vmware.cloud.usgmtr.collect.vc.events.{Resync, StartMonitoring, StopMonitoring}
import com.vmware.cloud.usgmtr.collect.vcops.VcopsFetcher
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.commons.umhealth.umHealthPing

private[collect] class ServicePushDispatcher()
    extends Actor
    with UmServiceNotifier
    with Loggable {
  override def receive: Receive = {
    case s: SetConfiguration =>
      val c = s.configurationReply
      SrmCollector.collectionHour = c.srmCollectionHour
      VcopsFetcher.vcopsLibs = c.vcopsLibs
      val as = c.allServers
      // Keying by host means two servers with the same host keep only the later one.
      State.vcServers = as.vcServers.map(s => s.host -> s).toMap
      State.vcacServers = as.vcacServers.map(s => s.host -> s).toMap
      State.vcdServers = as.vcdServers.map(s => s.host -> s).toMap
      State.vcopsServers = as.vcopsServers.map(s => s.host -> s).toMap
      State.nsxServers = as.nsxServers.map(s => s.host -> s).toMap
      State.vcavServers = as.vcavServers.map(s => s.host -> s).toMap
      State.desktoneServers = as.desktoneServers.map(s => s.host -> s).toMap
      State.srmPeerHostnamesByVcId = c.srmPeerHostnamesByVcId
      State.collectionMinuteAfterHour = c.collectionMinuteAfterHour
      State.inventorySyncIntervalMins = c.inventorySyncIntervalMins
      State.set = true
      Collector.start()
      logInfo("Starting vCenter event monitors")
      val vcServers = State.vcServers.values
      // The upgrade runs on the full vCenter list before any StartMonitoring is sent.
      V22To30And30To31CollectionTimeUpgrader.upgrade(vcServers)
      vcServers.foreach(Collector.eventMonitors ! StartMonitoring(_))

    case MonitorServerEvent(server) =>
      // Using the same host key replaces an existing entry, so a repeat event updates rather than
      // duplicates.
      State.vcServers += server.host -> server
      Collector.eventMonitors ! StartMonitoring(server)

    case UnmonitorServerEvent(server) =>
      State.vcServers -= server.host
      Collector.eventMonitors ! StopMonitoring(server)

    case ResyncAllVcenterServers =>
      Collector.eventMonitors ! Resync

    case p: PassToCollectorSaver =>
      Collector.collectorSaver ! p

    case s: ServersChangeEvent =>
      State.changeServers(s.servers, s.delete)

    case SrmVcPairChangeEvent(vcServerId, opPeerVcHostname) =>
      opPeerVcHostname match {
        // None removes the pairing; Some adds it or replaces the existing peer for that vCenter
        // id.
        case None =>
          State.srmPeerHostnamesByVcId -= vcServerId
        case Some(peerVcHostname) =>
          State.srmPeerHostnamesByVcId += vcServerId -> peerVcHostname
      }

    case StartSpecialCollectionEvent(save) =>
      Collector.startSpecialCollection(VmCollectionOptions(save))

    case SetCollectionMinuteAfterHourEvent(m) =>
      State.collectionMinuteAfterHour = m
      // The minute is stored in State before Collector.reschedule() is called.
      Collector.reschedule()

    case u: umHealthPing =>
      // The reply goes only to the sender of the ping.
      sender() ! u.respondStr

    case other =>
      logWarn(s"Unexpected message: $other")
  }

}
