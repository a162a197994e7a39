/*
 * Defines a three-member enumeration whose values carry the fixed ids 0, 1 and 2.
 */
package com.vmware.cloud.usgmtr.apimsg

object VcEnvironment extends Enumeration {
  val Alone = Value(0)
  val EvoRail = Value(1)
  val EvoRack = Value(2)
}
