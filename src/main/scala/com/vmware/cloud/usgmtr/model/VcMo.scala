/*
 * Immutable value pairing an Int server id with a string id; case-class equality compares both
 * fields.
 */
package com.vmware.cloud.usgmtr.model

case class VcMo(
                 vcServerId: Int,
                 moId: String
               )
