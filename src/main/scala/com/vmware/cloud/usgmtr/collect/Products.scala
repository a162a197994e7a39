/*
 * Holds product name strings; the unreported list holds only the Usage Meter name.
 */
package com.vmware.cloud.usgmtr.collect

object Products {

  val UsageMeter = "vCloud Usage Meter"

  val unreportedProducts = List(
		UsageMeter
	)
}
