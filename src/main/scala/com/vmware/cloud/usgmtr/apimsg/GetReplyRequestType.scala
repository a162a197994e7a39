/** ************************************************
 * API Message Classes
 */

package com.vmware.cloud.usgmtr.apimsg

/**
 * Type of data associated with API Get Request
 */
object GetReplyRequestType extends Enumeration {
  val Configuration = Value("configuration")
  val Email = Value("email")
  val Event = Value("event")
}
