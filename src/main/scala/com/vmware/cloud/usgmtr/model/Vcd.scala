package com.vmware.cloud.usgmtr.model

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.apimsg.{SaveDR, SaveVcd}
import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.schema.{VcdDR, VcdVdcInfo}
import com.vmware.cloud.usgmtr.schema.UmSchema._
import org.squeryl.PrimitiveTypeMode._

/**
 * What vCloud Director servers report. The vCenter Servers a vCloud Director server manages are
 * linked to it (VcServer.vcdServerId), and their hosts' history carries the vCloud Director flag.
 */
object Vcd {

  /**
   * One collection (SaveVcd): the serial number, the organisations' virtual data centers with their
   * vApp and VM counts, and the vCenter Servers it manages (by host). An unreachable server (the
   * collector gave it up) is deactivated and its vCenter Servers unlinked.
   */
  def save(m: SaveVcd, now: Timestamp = TimeUtil.tsNow): Unit = inTransaction {
    vcdServers.lookup(m.serverId).foreach { s =>
      if (!m.vcdReachable) {
        update(vcdServers)(x => where(x.id === s.id) set (x.active := false, x.changed := now))
        linkVcenters(s.id, Set(), now)
      } else {
        if (s.serialNumber != m.serialNumber) update(vcdServers)(x => where(x.id === s.id) set (x.serialNumber := m.serialNumber))
        for (i <- m.vcdVdcInfos)
          vcdVdcInfos.insert(VcdVdcInfo(0, s.id, now, i.orgName, i.orgId, i.vdcName, i.vdcId, i.numVapps, i.numVms))
        linkVcenters(s.id, m.vcNames.map(_.toLowerCase).toSet, now)
      }
    }
  }

  /** The organisations' VMs under disaster recovery (SaveDR). */
  def saveDR(m: SaveDR, now: Timestamp = TimeUtil.tsNow): Unit = inTransaction {
    if (vcdServers.lookup(m.serverId).isDefined)
      for (i <- m.vcdDRInfos) vcdDr.insert(VcdDR(0, m.serverId, i.orgName, i.orgId, now, i.numVms))
  }

  /** Unlinks the vCenter Servers of a deleted vCloud Director server. */
  def handleDeleteVcd(vcdServerId: Int): Unit = inTransaction(linkVcenters(vcdServerId, Set(), TimeUtil.tsNow))

  /** The vCloud Director servers not metered (unreachable or deleted), with the time that changed. */
  def VcdNotReachable: List[(String, Timestamp)] = inTransaction {
    from(vcdServers)(s => where(s.active === false) select ((s.host, s.changed))).toList
  }

  private def linkVcenters(vcdServerId: Int, vcHosts: Set[String], now: Timestamp): Unit =
    for (vc <- vcServers.toList) {
      val linked = vcHosts(vc.host.toLowerCase)
      if (linked != (vc.vcdServerId == vcdServerId)) {
        update(vcServers)(x => where(x.id === vc.id) set (x.vcdServerId := (if (linked) vcdServerId else 0)))
        ChangeSetProcessor.changeHostHistories(from(hosts)(h => where(h.vcServerId === vc.id) select h.id).toList, now)(
          _.copy(vcd = linked))
      }
    }
}
