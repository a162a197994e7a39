/*
 * Squeryl entity linking a customer id to a country and postal code.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity

case class CustomerLocation (
	val id: Int = 0,
	val customerId: Int,
	val countryCode: String,
	val postalCode: String
) extends KeyedEntity[Int] {
	override def toString() = "%s %s".format(countryCode, postalCode)
}
