package com.vmware.cloud.usgmtr.collect.mngobj

/**
 * By default get is None, so a subclass reports a value only if it overrides get.
 */
abstract class PropVal[A] {
	def get: Option[A] = None
}
