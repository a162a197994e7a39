package com.vmware.cloud.usgmtr.schema

import scala.collection.JavaConversions._

import org.squeryl.{KeyedEntity, Query}
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.dsl.ManyToMany

/**
 * Keyed by the Int id. The licenses query is lazy, so it is built only on first access.
 */
case class LicenseSet(
    id:          Int,
    name:        String, 
    addNewHere:  Boolean) extends KeyedEntity[Int] {

    /**
     * Can be used to retrieve licenses already persisted and not yet loaded
     * into memory.
     */
    lazy val licenses: Query[License] with ManyToMany[License, LicenseSetLicense] = UmSchema.licenseSetLicenses.left(this)
}
