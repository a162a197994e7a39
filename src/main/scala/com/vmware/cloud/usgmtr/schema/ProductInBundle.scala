/*
 * Pairs one bundle id with one product id, giving one product's membership in one bundle.
 */
package com.vmware.cloud.usgmtr.schema

case class ProductInBundle(
   val bundleId: Int,
   val productId: Int
) {
}
