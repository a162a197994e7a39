package com.vmware.cloud.usgmtr.model

import com.vmware.cloud.usgmtr.collect.{AnyLicense, LicenseName}
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.schema.UmSchema.vcVcops
import org.squeryl.PrimitiveTypeMode._

/**
 * What the collectors last reported and no table holds: the license assignments of each vCenter
 * Server (SaveLicenses, replaced per vCenter Server at each report) and the license key of each
 * vRealize Operations server (UpdateVropsInfo). Empty after a start until the collectors report.
 */
object VcCache extends Loggable {
  @volatile private var licensesByVcId = Map[Int, Seq[AnyLicense]]()
  @volatile private var vropsKeysById = Map[Int, String]()

  def setLicenses(vcServerId: Int, licenses: Seq[AnyLicense]): Unit = synchronized {
    licensesByVcId += vcServerId -> licenses
  }

  def getLicenses: Iterable[AnyLicense] = licensesByVcId.values.flatten

  def licensesOf(vcServerId: Int): Seq[AnyLicense] = licensesByVcId.getOrElse(vcServerId, Nil)

  def setVropsKey(vropsServerId: Int, key: String): Unit = synchronized {
    vropsKeysById += vropsServerId -> key
  }

  /**
   * The license key of a vRealize Operations server (version 6 and later: the one it reports) or
   * of a vCenter Operations 5 server (the vCenter Operations license assigned in one of the vCenter
   * Servers it serves); must run in a transaction.
   */
  def getVcopsVropsKey(host: String, vcopsServerId: Int, majorVersion: Int): Option[String] =
    if (majorVersion > 5) vropsKeysById.get(vcopsServerId)
    else {
      val vcIds = from(vcVcops)(l => where(l.vcopsServerId === vcopsServerId) select l.vcServerId).toSet
      val key = getLicenses.find(l => vcIds(l.vcServerId) && l.productName == LicenseName.Vcops.toString).map(_.key)
      if (key.isEmpty) logDebug(s"No vCenter Operations license for $host")
      key
    }
}
