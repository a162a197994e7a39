/*
 * Immutable record of three strings, where two instances are equal only when all three fields
 * match.
 */
package com.vmware.cloud.usgmtr.model

case class VcUUIdMo(
                     vcUUId: String,
                     moId: String,
                     name: String
                   )
