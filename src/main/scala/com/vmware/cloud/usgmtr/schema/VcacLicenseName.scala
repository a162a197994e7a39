/*
 * Squeryl entity that maps an integer key to a license name.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl._
import org.squeryl.PrimitiveTypeMode._

case class VcacLicenseName(id: Int, name: String) extends KeyedEntity[Int]
