/*
 * Keeps a mutable set of selected postal codes, accepting only codes present among customer
 * locations.
 */
package com.vmware.cloud.usgmtr.report

import com.vmware.cloud.usgmtr.schema.UmSchema
import org.squeryl.PrimitiveTypeMode._

case class CustomerPostalCodesCriteria() extends RoCriteria {
  private var selectedCodes: Set[String] = Set()
  /**
   * The customer locations are read once when the object is built, so locations added later are
   * rejected.
   */
  private val allPostalCodes: Set[String] = UmSchema.customerLocations.map(_.postalCode).toSet

  override def coll: Set[String] = selectedCodes

  override def add(item: String): Option[String] = {
    if (allPostalCodes.contains(item) && !selectedCodes.contains(item)) {
      selectedCodes += item
      Some(item)
    } else {
      // Unknown codes and already selected codes both return None.
      Option.empty[String]
    }
  }

  override def remove(item: String): Unit = selectedCodes -= item

  override def clear(): Unit = selectedCodes = Set()
}
