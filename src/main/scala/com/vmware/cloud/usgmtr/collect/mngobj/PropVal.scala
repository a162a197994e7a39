/*
 * Wraps a property value or its absence: FullVal makes get return Some(value), while NotPresent
 * and Unset keep None.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

abstract class PropVal[A] {
	def get: Option[A] = None
}

case class  FullVal[A](value: A) extends PropVal[A] { override def get: Option[A] = Some(value) }
case class  NotPresent[A]()      extends PropVal[A]
case class  Unset[A]()           extends PropVal[A]
