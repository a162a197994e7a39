/*
 * Turns report options into customer IDs. Named customers take priority. Otherwise it picks
 * customers whose operating location matches a selected country code, then a selected postal code,
 * and otherwise returns an empty list.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.schema.CustomerWithLocation

trait CustomerSelection {
  val cls = CustomerWithLocation.getAll
  val clsByName = cls.map(cl => cl.customer.name -> cl).toMap
  // Customer name by ID
  val cnById = cls.map(_.customer).map(c => c.id -> c.name).toMap

  /** Given Report options, retrieve a customer ID selection
    */
  def customerIdsFromSelection(ro: ReportOptions) =
    if (ro.customers.nonEmpty) {
      // A name that is not in clsByName makes the map lookup throw NoSuchElementException instead
      // of being skipped.
      ro.customers.map(clsByName).map(_.customer.id)
    } else if (ro.customerCountryCodes.nonEmpty) {
      val selCcs = ro.customerCountryCodes.toSet
      for {
        cl <- cls
        loc <- cl.opLocation if selCcs.contains(loc.countryCode)
      } yield cl.customer.id
    } else if (ro.customerPostalCodes.nonEmpty) {
      val selPcs = ro.customerPostalCodes.toSet
      for {
        cl <- cls
        loc <- cl.opLocation if selPcs.contains(loc.postalCode)
      } yield cl.customer.id
    } else {
      Seq[Int]()
    }

}
