package com.vmware.cloud.usgmtr.commons

/** Severity of a message shown to the user or sent between collector and UI. */
object UmMessageType extends Enumeration {
  val Info, Warning, Error = Value
}
