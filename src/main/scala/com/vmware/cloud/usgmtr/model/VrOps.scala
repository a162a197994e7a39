package com.vmware.cloud.usgmtr.model

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.apimsg.{SaveVrops, UpdateVropsInfo}
import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.schema.UnManagedVcVrops
import com.vmware.cloud.usgmtr.schema.UmSchema._
import org.squeryl.PrimitiveTypeMode._

/** What vRealize Operations servers report. */
object VrOps {
  private val Editions = Seq("Standard", "Advanced", "Enterprise")

  /** The product of a license edition ("Advanced", "vrops.enterprise"); a name naming no edition as it is. */
  def productName(level: String): String =
    Editions.find(e => level.toLowerCase.contains(e.toLowerCase)).map("VMware vRealize Operations " + _).getOrElse(level)

  /**
   * One collection (SaveVrops): the server's license edition, the VMs it monitors in the vCenter
   * Servers the meter knows, and the number it monitors in each other vCenter Server (by instance
   * uuid). The names "invalid" and "invalidLogin" record a server that could not be collected.
   */
  def save(m: SaveVrops, now: Timestamp = TimeUtil.tsNow): Unit = inTransaction {
    val licenseNameId = VcopsLicenseNames.idForName(m.licenseName)
    update(vcopsServers)(s => where(s.id === m.vrOpsId and s.licenseNameId <> licenseNameId)
      set (s.licenseNameId := licenseNameId, s.changed := now))
    if (!m.licenseName.startsWith(VcOpsServer.Invalid) && vcopsServers.lookup(m.vrOpsId).isDefined) {
      val monitored = m.vcMos.toSet
      val vcIds = monitored.map(_.vcServerId) ++ vcVcops.where(_.vcopsServerId === m.vrOpsId.toLong).map(_.vcServerId.toInt)
      VcOpsServer.saveCollection(vcIds, v => monitored(VcMo(v.vcServerId, v.moId)), licenseNameId, now)
      for ((vcUuid, count) <- Option(m.vcCount).flatten.getOrElse(Map()))
        unManagedVcVrops.insert(UnManagedVcVrops(0, m.vrOpsId, vcUuid, now, count))
    }
  }

  /** The version and license key of the server (UpdateVropsInfo). */
  def updateInfo(m: UpdateVropsInfo): Unit = inTransaction {
    VcCache.setVropsKey(m.vrOpsId, m.licenseKey)
    update(vcopsServers)(s => where(s.id === m.vrOpsId and s.version <> m.version) set (s.version := m.version))
  }
}
