package com.vmware.cloud.usgmtr.schema

import org.squeryl.dsl.CompositeKey2
import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode._

// report_set_report join model object.  Many-To-Many report set to report relationship
case class ReportSetReport (
                             reportSetId: Int,
                             reportId: Int
                           )
  extends KeyedEntity[CompositeKey2[Int, Int]] {
  /**
   * The key is reportSetId then reportId. Key lookups must pass both ids in that order.
   */
  def id: CompositeKey2[Int, Int] = compositeKey(reportSetId, reportId)
}
