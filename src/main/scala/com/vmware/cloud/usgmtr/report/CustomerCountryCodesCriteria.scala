/*
 * Keeps a mutable set of selected country codes, which are added by country name through the
 * Countries lookup and removed or cleared by code.
 */
package com.vmware.cloud.usgmtr.report

import com.vmware.cloud.usgmtr.commons.Countries

case class CustomerCountryCodesCriteria() extends RoCriteria {
  private var selectedCodes: Set[String] = Set()

  override def coll: Set[String] = selectedCodes

  override def add(item: String): Option[String] = {
    for(
      code <- Countries.codesByName.get(item) if !selectedCodes.contains(code)
    ) yield {
      selectedCodes += code
      code
    }
  }

  /**
   * Removal takes the code, not the country name.
   */
  override def remove(item: String): Unit = selectedCodes -= item

  override def clear(): Unit = selectedCodes = Set()
}
