package com.vmware.cloud.usgmtr.model

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.collect.AnyLicense
import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.schema.{License, VcServer}
import com.vmware.cloud.usgmtr.schema.UmSchema._
import org.squeryl.PrimitiveTypeMode._

/**
 * The license assignments a vCenter Server reports (SaveLicenses): each host license gets a License
 * row (by key, in the category its name implies), the assignments are cached (VcCache), and with
 * updateHosts a host whose assigned license changed opens a new history row with it.
 */
object Licenses {

  def save(vcServerId: Int, licenses: Seq[AnyLicense], updateHosts: Boolean, now: Timestamp = TimeUtil.tsNow): Unit = inTransaction {
    VcCache.setLicenses(vcServerId, licenses)
    licenses.filter(isHostLicense).foreach(l => license(l.licenseName, l.key))
    if (updateHosts) vcServers.lookup(vcServerId).foreach { vc =>
      val hostIds = hosts.where(_.vcServerId === vc.id).map(h => h.id -> h.moId).toMap
      ChangeSetProcessor.changeHostHistories(hostIds.keys, now) { hh =>
        val l = forHost(vc, hostIds(hh.hostId), hh.version)
        hh.copy(licenseId = l.id, licenseCategoryId = l.licenseCategoryId)
      }
    }
  }

  /**
   * The license the vCenter Server assigns the host; without an assignment, the artificial license
   * of ESX 3.5 hosts (licensed by a license server) or of a missing license.
   */
  def forHost(vc: VcServer, hostMoId: String, hostVersion: String): License =
    VcCache.licensesOf(vc.id).find(l => isHostLicense(l) && (l.entityId == hostMoId || l.entityId.endsWith(":" + hostMoId)))
      .map(l => license(l.licenseName, l.key))
      .getOrElse(if (hostVersion.startsWith("3.5")) License.artificialEsx35License() else License.artificialMissingLicense())

  /** License keys by the id of the entity they are assigned to (a vCenter Server: its instance uuid). */
  def keysByEntityId: Map[String, String] = VcCache.getLicenses.map(l => l.entityId -> l.key).toMap

  /** License keys by the name of the entity they are assigned to (a host or vCenter Server: its host name). */
  def keysByTcpHost: Map[String, String] = VcCache.getLicenses.map(l => l.entityDisplayName -> l.key).toMap

  private def isHostLicense(l: AnyLicense) = l.productName.contains("ESX")

  private def license(name: String, code: String): License =
    licenses.where(_.code === code).headOption.getOrElse(licenses.insert(License(name, code)))
}
