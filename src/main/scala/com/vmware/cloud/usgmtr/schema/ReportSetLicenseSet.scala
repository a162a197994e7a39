package com.vmware.cloud.usgmtr.schema

import org.squeryl.dsl.CompositeKey2
import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode._

/*
   The composite keys - combination of two FKs serve as the primary key for the table
*/

// report_set_license_set join model object.  Many-To-Many report set to license set relationship
case class ReportSetLicenseSet (
                                 reportSetId: Int,
                                 licenseSetId: Int
                               )
  extends KeyedEntity[CompositeKey2[Int, Int]] {
  /**
   * The key is (reportSetId, licenseSetId), in that order. Key lookups must pass both ids in the
   * same order.
   */
  def id: CompositeKey2[Int, Int] = compositeKey(reportSetId, licenseSetId)
}
