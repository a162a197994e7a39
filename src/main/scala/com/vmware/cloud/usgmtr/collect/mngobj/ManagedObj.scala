/*
 * Base for records keyed by a managed object id.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

trait ManagedObj {
  val moId: String
}
