package com.vmware.cloud.usgmtr.collect

import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.collect.srm.NameAndUuid
import com.vmware.cloud.usgmtr.commons.Loggable

// This is in-memory, i.e. the state is reset upon termination.
object State extends Loggable {
  // Default collection settings.
  var collectionMinuteAfterHour = 0
  /**
   * 24 * 60 = 1440 minutes, i.e. one day.
   */
  var inventorySyncIntervalMins = 24 * 60

  var vcServers: Map[String, VcServerT] = Map()
  var vcacServers: Map[String, VcacServerT] = Map()
  var vcdServers: Map[String, VcdServerT] = Map()
  var vcopsServers: Map[String, VcopsServerT] = Map()
  var vcavServers: Map[String, VcavServerT] = Map()
  var nsxServers: Map[String, NsxServerT] = Map()
  var desktoneServers: Map[String, DesktoneServerT] = Map()

  var srmPeerHostnamesByVcId: Map[Int, String] = Map()
  var localNameAndUuidByVcIdMoId: Map[VcIdMoId, NameAndUuid] = Map()

  /**
   * The provider ID, starting at 1.
   */
  var providerId = 1
  /**
   * Holds only the latest year-month per vcdId, because each update overwrites the previous value.
   */
  private var drSuccessByYearMonth = Map[Int, String]() // key - vcdId, value - yearmonth

  // ensure the price to pay for the use immutable Set below, i.e. map copying per add/remove op
  private var clusterMoIdsByVcId: Map[Int, Set[String]] = Map[Int, Set[String]]() withDefaultValue Set[String]()
  private val clusterMoIdsByVcIdLock = new Object

  // ensure the price to pay for the use immutable Set below, i.e. map copying per add/remove op
  private var hostMoIdsByClusterMoId: Map[String, Set[String]] = Map[String, Set[String]]() withDefaultValue Set[String]()
  private val hostMoIdsByClusterMoIdLock = new Object

  def changeServers(servers: Iterable[ServerT], delete: Boolean): Unit = {
    logInfo(s"updating the UM cache by ${if (delete) "deleting " else "adding "}$servers")
    servers.foreach {
      // Every map is keyed by host, so adding a server whose host is already present replaces it,
      // and deleting an absent host changes nothing.
      case ds: DesktoneServerT => desktoneServers = if (delete) desktoneServers - ds.host else desktoneServers + (ds.host -> ds)
      case vcac: VcacServerT => vcacServers = if (delete) vcacServers - vcac.host else vcacServers + (vcac.host -> vcac)
      case vc: VcServerT => vcServers = if (delete) vcServers - vc.host else vcServers + (vc.host -> vc)
      case vcd: VcdServerT => vcdServers = if (delete) vcdServers - vcd.host else vcdServers + (vcd.host -> vcd)
      case vcops: VcopsServerT => vcopsServers = if (delete) vcopsServers - vcops.host else vcopsServers + (vcops.host -> vcops)
      case nsx: NsxServerT => nsxServers = if (delete) nsxServers - nsx.host else nsxServers + (nsx.host -> nsx)
      case vcav: VcavServerT => vcavServers = if (delete) vcavServers - vcav.host else vcavServers + (vcav.host -> vcav)
      case svr => logWarn(s"Unexpected server type ${svr.getClass}")
    }
  }

  /**
   * Scans the whole map; e.g. VcIdMoId(1, "host-9") becomes key "host-9" when vcServerId is 1.
   */
  def localNameAndUuidByMoIdForVc(vcServerId: Int): Map[String, NameAndUuid] = {
    localNameAndUuidByVcIdMoId
      .filter { case (id, _) => id.vcServerId == vcServerId }
      .map { case (id, nameAndUuid) => id.moId -> nameAndUuid }
  }

  def addClusters(vcServerId: Int, clusterMoIds: Set[String]): Unit = clusterMoIdsByVcIdLock.synchronized {
    // The read of the current set and the write of the merged map must stay under the same lock,
    // or concurrent adds for one server could drop each other's IDs.
    clusterMoIdsByVcId = clusterMoIdsByVcId + (vcServerId -> (clusterMoIdsByVcId(vcServerId) ++ clusterMoIds))
  }

  def removeClusters(vcServerId: Int, clusterMoIds: Set[String]): Unit = clusterMoIdsByVcIdLock.synchronized {
    val newIdsSet = clusterMoIdsByVcId(vcServerId) -- clusterMoIds
    // Drops the key once its set is empty so no empty sets pile up; lookups still return an empty
    // set through withDefaultValue.
    if (newIdsSet.isEmpty) {
      clusterMoIdsByVcId = clusterMoIdsByVcId - vcServerId
    } else {
      clusterMoIdsByVcId = clusterMoIdsByVcId + (vcServerId -> newIdsSet)
    }
  }

  def clusterMoIdsForVc(vcServerId: Int): Set[String] = clusterMoIdsByVcIdLock.synchronized {
    clusterMoIdsByVcId(vcServerId) // returns an immutable set
  }

  def addHosts(clusterMoId: String, hostMoIds: Set[String]): Unit = hostMoIdsByClusterMoIdLock.synchronized {
    hostMoIdsByClusterMoId = hostMoIdsByClusterMoId + (clusterMoId -> (hostMoIdsByClusterMoId(clusterMoId) ++ hostMoIds))
  }

  def removeHosts(clusterMoId: String, hostMoIds: Set[String]): Unit = hostMoIdsByClusterMoIdLock.synchronized {
    val newIdsSet = hostMoIdsByClusterMoId(clusterMoId) -- hostMoIds
    // Same rule as for clusters: an empty set removes the cluster key, and reads fall back to the
    // empty default.
    if (newIdsSet.isEmpty) {
      hostMoIdsByClusterMoId = hostMoIdsByClusterMoId - clusterMoId
    } else {
      hostMoIdsByClusterMoId = hostMoIdsByClusterMoId + (clusterMoId -> newIdsSet)
    }
  }

  def hostMoIdsForCluster(clusterMoId: String): Set[String] = hostMoIdsByClusterMoIdLock.synchronized {
    hostMoIdsByClusterMoId(clusterMoId) // returns an immutable set
  }

  var set = false

  // Replaces the cached vROps server with a copy whose password is cleared
  def updateVropsPswd(vropsServer: VcopsServerT): Unit = {
    // The copy keeps the same host, so the net effect is replacing that host's entry.
    val newVropsServer = vropsServer.copy(password = "")
    vcopsServers = vcopsServers - vropsServer.host
    vcopsServers = vcopsServers + (newVropsServer.host -> newVropsServer)
  }

  def updateDRStatus(vcdId: Int, yearmonth: String): Unit = {
    drSuccessByYearMonth = drSuccessByYearMonth + (vcdId -> yearmonth)
  }

  def getDRStatus(vcdId: Int, yearmonth: String): Boolean = {
    // The contains check comes first because this map has no default value, so applying it to an
    // unknown vcdId would throw NoSuchElementException.
    drSuccessByYearMonth.contains(vcdId) && drSuccessByYearMonth(vcdId) == yearmonth
  }
}

/**
 * A reference to an object managed by a vCenter server.
 *
 * @param moId the managed object ID of the object on the server
 * @param vcServerId the server's ID
 */
case class VcIdMoId(vcServerId: Int, moId: String)
