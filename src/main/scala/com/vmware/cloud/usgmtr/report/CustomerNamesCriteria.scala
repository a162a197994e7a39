/*
 * Keeps a mutable set of report customer names, accepting only names found in the customers table
 * and storing each in its stored spelling.
 */
package com.vmware.cloud.usgmtr.report

import com.vmware.cloud.usgmtr.schema.UmSchema
import org.squeryl.PrimitiveTypeMode._

case class CustomerNamesCriteria() extends RoCriteria {
  private var selectedNames: Set[String] = Set()

  override def coll: Set[String] = selectedNames

  override def add(item: String): Option[String] = {
    // Case-insensitive lookup; the stored spelling of the name is kept
    for(
      actualCustomerName <- UmSchema.customers.map(_.name).find(_.equalsIgnoreCase(item))
            if !selectedNames.contains(actualCustomerName)
    ) yield {
      selectedNames += actualCustomerName
      actualCustomerName
    }
  }

  /**
   * Removal matches case exactly, so callers should pass the spelling that add returned.
   */
  override def remove(item: String): Unit = selectedNames -= item

  override def clear(): Unit = selectedNames = Set()
}
