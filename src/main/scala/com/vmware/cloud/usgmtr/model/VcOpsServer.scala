package com.vmware.cloud.usgmtr.model

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.apimsg.{CheckVcopsCreds, SaveVcops, VcopsServerT}
import com.vmware.cloud.usgmtr.collect.State
import com.vmware.cloud.usgmtr.collect.vc.ExtensionInfo
import com.vmware.cloud.usgmtr.commons.{Loggable, TimeUtil}
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.schema.{VcVcops, VcopsServer, VcopsVmCollection, Vm}
import com.vmware.cloud.usgmtr.schema.UmSchema._
import org.squeryl.PrimitiveTypeMode._

/**
 * vCenter and vRealize Operations servers: each is found through the extension it registers in a
 * vCenter Server (VcopsServer, linked by VcVcops), and the user gives its credentials.
 */
object VcOpsServer extends Loggable {
  /** The license name of a server that the collector stopped metering (too many failures). */
  val Invalid = "invalid"

  /** Links the vCenter Server to the Operations server its extension names (added if new), or to none. */
  def saveForVc(vcServerId: Int, opExtension: Option[ExtensionInfo]): Unit = inTransaction {
    val opServer = opExtension.map { ext =>
      val host = ext.serverUrl.getHost
      vcopsServers.where(_.host === host).headOption match {
        case Some(s) =>
          if (s.version != ext.version) update(vcopsServers)(x => where(x.id === s.id) set (x.version := ext.version))
          s
        case None =>
          vcopsServers.insert(VcopsServer(host, ext.version, VcopsLicenseNames.idForName(""), "", ""))
      }
    }
    val linked = vcVcops.where(_.vcServerId === vcServerId.toLong).map(_.vcopsServerId).toList
    if (linked != opServer.map(_.id.toLong).toList) {
      vcVcops.deleteWhere(_.vcServerId === vcServerId.toLong)
      opServer.foreach(s => vcVcops.insert(VcVcops(vcServerId, s.id)))
    }
  }

  /** Saves the credentials the user gave the server (plain text here) and has the collector check them. */
  def saveAndRequestValidation(server: VcopsServer): Unit = inTransaction {
    server.copy(active = true, changed = TimeUtil.tsNow).encryptAndSave()
    PushQueues.enqueue(State.providerId, CheckVcopsCreds(VcopsServerT(server)))
  }

  def saveAndRequestValidation(id: Int, userName: String, password: String): Unit = inTransaction {
    vcopsServers.lookup(id).foreach(s => saveAndRequestValidation(s.copy(userName = userName, password = password)))
  }

  /** The active servers the collector stopped metering, with the time it did. */
  def hostNotReachable: List[(String, Timestamp)] = inTransaction {
    join(vcopsServers, vcopsLicenseNames)((s, n) =>
      where(s.active === true and n.name === Invalid) select ((s.host, s.changed)) on (s.licenseNameId === n.id)).toList
  }

  /** The VMs a vCenter Operations 5 server monitors, by name (SaveVcops). */
  def saveVcops(m: SaveVcops, now: Timestamp = TimeUtil.tsNow): Unit = inTransaction {
    if (m.licenseName != "invalidLicense") {
      val names = m.identifiers.toSet
      saveCollection(Set(m.vcServerId), v => names(v.vcName), VcopsLicenseNames.idForName(m.licenseName), now)
    }
  }

  /**
   * One collection of an Operations server over the metered VMs of the vCenter Servers it serves:
   * a VcopsVmCollection row per VM it monitors, with its license, and the vROps flag of the VMs'
   * history, set for these and cleared for the others.
   */
  private[model] def saveCollection(vcServerIds: Set[Int], monitored: Vm => Boolean, licenseNameId: Int, now: Timestamp): Unit = {
    val all = vcServerIds.toSeq.flatMap(ChangeSetProcessor.meteredVms)
    val vmIds = all.filter(monitored).map(_.id).toSet
    vmIds.foreach(id => vcopsVmCollections.insert(VcopsVmCollection(id, now, licenseNameId)))
    ChangeSetProcessor.changeVmHistories(all.map(_.id), now)(vh => vh.copy(vrops = vmIds(vh.vmId)))
  }
}
