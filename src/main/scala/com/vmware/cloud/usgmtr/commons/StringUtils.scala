package com.vmware.cloud.usgmtr.commons

object StringUtils {
  /** Hides a license key for logs: every letter and digit but the last five becomes '*'. */
  def censorKey(key: String): String =
    Option(key).map { k =>
      val keep = k.length - 5
      k.zipWithIndex.map { case (c, i) => if (i < keep && c.isLetterOrDigit) '*' else c }.mkString
    }.orNull
}
