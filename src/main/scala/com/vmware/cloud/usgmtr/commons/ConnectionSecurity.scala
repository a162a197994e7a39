package com.vmware.cloud.usgmtr.commons

/** How the SMTP connection is secured; the id is what the settings store. */
object ConnectionSecurity extends Enumeration {
  val none = Value(0, "None")
  val tlsSsl = Value(1, "SSL/TLS")
  val startTls = Value(2, "STARTTLS")
}
