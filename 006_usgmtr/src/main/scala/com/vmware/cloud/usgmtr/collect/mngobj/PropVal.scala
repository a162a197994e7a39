package com.vmware.cloud.usgmtr.collect.mngobj

/**
 * Only FullVal overrides get; NotPresent and Unset keep the inherited get.
 */
case class  FullVal[A](value: A) extends PropVal[A] { override def get: Option[A] = Some(value) }
case class  NotPresent[A]()      extends PropVal[A]
case class  Unset[A]()           extends PropVal[A]
