package com.vmware.cloud.usgmtr.model

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.apimsg.{CheckDisabledVsan, SaveStorageFeatureStatus, SaveVsan}
import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.schema.{Cluster, ClusterVsanHistory, HistoryRange, License}
import com.vmware.cloud.usgmtr.schema.UmSchema._
import org.squeryl.PrimitiveTypeMode._

/**
 * The vSAN clusters of the vCenter Servers (Cluster) and the history of their use
 * (ClusterVsanHistory): an open row (ending at FarFuture) holds the current use, and a change
 * closes it and opens a new one. A use of -1 records a cluster that could not be read.
 */
object Clusters extends HistoryRange {
  private case class Features(erasureCoding: Set[String], iopsLimit: Set[String])

  /** The clusters using erasure coding and IOPS limits, by vCenter Server host, as last reported. */
  @volatile private var featuresByVcHost = Map[String, Features]()

  /**
   * The VMs whose storage policy uses erasure coding and IOPS limits (SaveStorageFeatureStatus), kept
   * as the clusters of their hosts for the next SaveVsan.
   */
  def saveStorageFeatureStatus(m: SaveStorageFeatureStatus): Unit = inTransaction {
    vcServers.where(_.host === m.vcHost).headOption.foreach { vc =>
      val items = inventoryItems.where(_.vcServerId === vc.id).map(i => i.moId -> i).toMap
      val hostMoIds = hosts.where(_.vcServerId === vc.id).map(h => h.id -> h.moId).toMap
      val hostIdsByVmMoId = from(vms, vmHistories)((v, vh) =>
        where(v.vcServerId === vc.id and vh.vmId === v.id and vh.nextTime === FarFuture) select ((v.moId, vh.hostId))).toMap
      def clusters(vmMoIds: Iterable[String]) =
        vmMoIds.flatMap(hostIdsByVmMoId.get).flatMap(hostMoIds.get).flatMap(items.get).flatMap(h => items.get(h.parentMoId))
          .map(_.name).toSet
      featuresByVcHost += vc.host -> Features(clusters(m.featureStatus(0)), clusters(m.featureStatus(1)))
    }
  }

  /** One cluster's use (SaveVsan); the cluster is added when new and marked not working at -1. */
  def save(m: SaveVsan): Unit = inTransaction {
    val cluster = clusters.where(c => c.vcServerId === m.vcServerId and c.clusName === m.clusName).headOption
      .getOrElse(clusters.insert(Cluster(0, m.clusName, "", m.vcServerId, true, m.now)))
    val working = m.usedCapacity >= 0
    if (cluster.vsanEnabled != working)
      update(clusters)(c => where(c.id === cluster.id) set (c.vsanEnabled := working, c.lastChanged := m.now))
    val features = vcServers.lookup(m.vcServerId).flatMap(vc => featuresByVcHost.get(vc.host)).getOrElse(Features(Set(), Set()))
    val category = licenses.where(_.code === m.vsanLic.key).headOption
      .getOrElse(License(m.vsanLic.licenseName, m.vsanLic.key)).licenseCategoryId
    val row = ClusterVsanHistory(0, m.vcServerId, cluster.id, category, m.usedCapacity, m.deDup,
      features.erasureCoding(m.clusName), m.stretchCluster, features.iopsLimit(m.clusName), m.now, FarFuture)
    val open = clusterVsanHistories.where(h => h.clusterId === cluster.id and h.endTime === FarFuture).headOption
    if (open.forall(o => !ChangeSetProcessor.sameValues(o.copy(id = 0, startTime = m.now), row))) {
      close(cluster.id, m.now)
      clusterVsanHistories.insert(row)
    }
  }

  /** The clusters with vSAN enabled now (CheckDisabledVsan): the vCenter Server's others stop. */
  def checkDisabled(m: CheckDisabledVsan, now: Timestamp = TimeUtil.tsNow): Unit = inTransaction {
    for (c <- clusters.where(c => c.vcServerId === m.vcServerId and c.vsanEnabled === true).toList if !m.clusNameSet(c.clusName)) {
      update(clusters)(x => where(x.id === c.id) set (x.vsanEnabled := false, x.lastChanged := now))
      close(c.id, now)
    }
  }

  /** The clusters whose vSAN is disabled or could not be read, with the time that began. */
  def vsanNotWorking: List[(String, Timestamp)] = inTransaction {
    from(clusters)(c => where(c.vsanEnabled === false) select ((c.clusName, c.lastChanged))).toList
  }

  private def close(clusterId: Int, now: Timestamp): Unit =
    update(clusterVsanHistories)(h => where(h.clusterId === clusterId and h.endTime === FarFuture) set (h.endTime := now))
}
