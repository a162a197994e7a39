/*
 * Squeryl-keyed email alert settings: a recipient, a sender and two flags that choose alerts for
 * successful or failed collections.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity

case class EmailAlerts(override val id: Int,
                       val to: String,
                       val from: String,
                       val okCollection: Boolean,
                       val failedCollection: Boolean)
    extends KeyedEntity[Int] {
  def isEmpty: Boolean = to.trim.isEmpty && from.trim.isEmpty && !okCollection && !failedCollection
}

object EmailAlerts {
  /**
   * Defaults to alerting only on failed collections, so isEmpty is false for it.
   */
  def apply() = new EmailAlerts(0, "", "", false, true)
}
