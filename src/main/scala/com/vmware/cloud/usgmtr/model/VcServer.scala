package com.vmware.cloud.usgmtr.model

import com.vmware.cloud.usgmtr.apimsg.SrmVcPairChangeEvent
import com.vmware.cloud.usgmtr.collect.{SchemaMigrationVcData, State}
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.schema.{SrmVcPair, VcServer => VcServerRow}
import com.vmware.cloud.usgmtr.schema.UmSchema._
import org.squeryl.PrimitiveTypeMode._

/** What is saved with a vCenter Server entry besides its row. */
object VcServer extends Loggable {

  /**
   * Makes opPeerVcId the SRM peer of the vCenter Server (its SrmVcPair as vcServerId1), or removes
   * its pairing with None, and tells the collector the peer's host name.
   */
  def changeSrmVcpairs(vcServerId: Int, opPeerVcId: Option[Int]): Unit = inTransaction {
    val current = SrmVcPair.forId1(vcServerId).map(_.vcServerId2)
    if (current != opPeerVcId) {
      srmVcPairs.deleteWhere(_.vcServerId1 === vcServerId)
      opPeerVcId.foreach(peer => srmVcPairs.insert(SrmVcPair(0, vcServerId, peer)))
      PushQueues.enqueue(State.providerId,
        SrmVcPairChangeEvent(vcServerId, opPeerVcId.flatMap(vcServers.lookup(_)).map(_.host)))
    }
  }

  /** Logs when a vCenter Server entry now reaches another installation or product than before. */
  def logChangeWarnings(server: VcServerRow, instanceUuid: String, fullName: String): Unit = {
    if (server.instanceUuid.nonEmpty && server.instanceUuid != instanceUuid)
      logWarn(s"${server.host} now reports instance UUID $instanceUuid instead of ${server.instanceUuid}")
    if (server.fullName.nonEmpty && server.fullName != fullName)
      logWarn(s"${server.host} is now $fullName instead of ${server.fullName}")
  }

  /** The instance UUIDs, versions and names the collector looked up for entries lacking them (SaveVcInstanceUuids). */
  def saveInstanceUuids(datas: Iterable[SchemaMigrationVcData]): Unit = inTransaction {
    for (d <- datas; vc <- vcServers.lookup(d.vcServerId)) {
      vc.copy(instanceUuid = d.instanceUuid.getOrElse(vc.instanceUuid), version = d.version.getOrElse(vc.version),
        fullName = d.fullName.getOrElse(vc.fullName)) match {
        case changed if !ChangeSetProcessor.sameValues(changed, vc) => vcServers.update(changed)
        case _ =>
      }
    }
  }
}
