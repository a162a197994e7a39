/*
 * Each implementer gets its own HMAC-SHA256 Mac, keyed at construction from a fixed string
 * literal, and supplies code itself.
 */
package com.vmware.cloud.usgmtr.util

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

trait Hmac {
  val Algorithm = "HMACSHA256"
  val mac = Mac.getInstance(Algorithm)
  mac.init(new SecretKeySpec("HMAC_SECRET_KEY_PLACEHOLDER".getBytes, Algorithm))

  def code: String
}
