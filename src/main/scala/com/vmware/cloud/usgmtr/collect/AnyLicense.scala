/*
 * Turns license assignments returned by a vCenter server into flat AnyLicense records tagged with
 * that server's id. AnyLicenses.apply reads product name and version from each assignment's
 * property list. It builds the entity id through getEntityId, which prefixes host assignments with
 * the assignment scope. The result keeps the input order.
 */
package com.vmware.cloud.usgmtr.collect

import scala.collection.JavaConversions.asScalaBuffer

import com.vmware.cloud.usgmtr.commons.StringUtils
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment

case class AnyLicense(vcServerId: Int,
                      productName: String,
                      productVersion: String,
                      entityId: String,
                      entityDisplayName: String,
                      licenseName: String,
                      key: String) {
  override def toString(): String =
    // The key is passed through StringUtils.censorKey here, so printing a record never shows the
    // key field directly.
    s"(${vcServerId}, ${productName}, ${productVersion}, ${entityId}, ${entityDisplayName}, ${licenseName}, ${StringUtils.censorKey(key)})"
}

object LicenseName extends Enumeration {
  val Vcops = Value("VMware vCenter Operations")
}

object LicenseAssignmentHostEntityId {
  private val VC_HOST_SEPARATOR = ":"

  /**
   * For example, scope "abc" and host "host-12" give "abc:host-12".
   */
  def buildHostEntityId(vcUUID: String, hostMoId: String): String = vcUUID + VC_HOST_SEPARATOR + hostMoId
}

object AnyLicenses {
  def apply(vcServerId: Int,
            assignments: Seq[LicenseAssignmentManagerLicenseAssignment]): Seq[AnyLicense] =
    // Missing product name, version or display name become "", but the assigned license name and
    // key are read without any null guard.
    assignments.map { la =>
      AnyLicense(vcServerId,
                 productName(la).getOrElse(""),
                 productVersion(la).getOrElse(""),
                 getEntityId(la),
                 Option(la.getEntityDisplayName).getOrElse(""),
                 la.getAssignedLicense.getName,
                 la.getAssignedLicense.getLicenseKey)
    }

  def productName(licAssignment: LicenseAssignmentManagerLicenseAssignment): Option[String] =
    // The first property whose key is exactly "ProductName" wins, and its value is stringified.
    asScalaBuffer(licAssignment.getProperties()).find(_.getKey == "ProductName").map(_.getValue.toString)

  def productVersion(licAssignment: LicenseAssignmentManagerLicenseAssignment): Option[String] =
    asScalaBuffer(licAssignment.getProperties()).find(_.getKey == "ProductVersion").map(_.getValue.toString)

  def isHostLicenseAssignment(licAssignment: LicenseAssignmentManagerLicenseAssignment): Boolean =
    // This is a case-sensitive substring test, so an absent product name yields "" and is never a
    // host.
    productName(licAssignment).getOrElse("").contains("ESX")

  /**
   * Host Assignments begin with prefix "VC_UUID:". All others contain only Moref ID.
   */
  def getEntityId(licAssignment: LicenseAssignmentManagerLicenseAssignment): String = {
    if (isHostLicenseAssignment(licAssignment)) {
      // The assignment's scope is used as the vCenter UUID prefix.
      LicenseAssignmentHostEntityId.buildHostEntityId(licAssignment.getScope, licAssignment.getEntityId)
    } else {
      licAssignment.getEntityId
    }
  }
}
