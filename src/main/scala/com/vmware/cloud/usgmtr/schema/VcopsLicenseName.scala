/*
 * Squeryl table row holding a name, keyed by its integer id.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode._

case class VcopsLicenseName(id: Int, name: String) extends KeyedEntity[Int]
