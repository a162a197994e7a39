/*
 * Single-field value that wraps one integer product id.
 */
package com.vmware.cloud.usgmtr.schema

case class SeparateProduct(productId: Int)
