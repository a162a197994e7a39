package com.vmware.cloud.usgmtr.model

import com.vmware.cloud.usgmtr.schema.VcopsLicenseName
import com.vmware.cloud.usgmtr.schema.UmSchema.vcopsLicenseNames
import org.squeryl.PrimitiveTypeMode._

/** The license (edition) names of vCenter and vRealize Operations servers, stored once each. */
object VcopsLicenseNames {
  /** The name, "" for an unknown id. */
  def nameForId(id: Int): String = inTransaction(vcopsLicenseNames.lookup(id).map(_.name).getOrElse(""))

  /** The id of the name, stored if new. */
  def idForName(name: String): Int = inTransaction {
    vcopsLicenseNames.where(_.name === name).headOption.getOrElse(vcopsLicenseNames.insert(VcopsLicenseName(0, name))).id
  }
}
