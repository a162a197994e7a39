/*
 * API message with provider id, text, UmMessageType value and optional seconds defaulting to None.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.commons.UmMessageType

case class Notice(providerId: Int,
                  text: String,
                  msgType: UmMessageType.Value,
                  opExpiresSecs: Option[Int] = None) extends ApiMessage
