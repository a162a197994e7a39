/*
 * Join row pairing one license set id with one license id, keyed by both ids together.
 */
package com.vmware.cloud.usgmtr.schema

import scala.collection.JavaConversions._

import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.dsl.CompositeKey2

case class LicenseSetLicense(
    licenseSetId: Long,
    licenseId:    Long) extends KeyedEntity[CompositeKey2[Long, Long]] {

    /**
     * Squeryl uses this pair as the row's key, so the same set and license pair maps to one key.
     */
    override def id = compositeKey(licenseSetId, licenseId)

}
