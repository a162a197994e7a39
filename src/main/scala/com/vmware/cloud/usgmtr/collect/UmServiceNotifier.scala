/*
 * Mixin that debug-logs a notice text and sends it through ServiceSender, tagged with the current
 * State.providerId.
 */
package com.vmware.cloud.usgmtr.collect

import com.vmware.cloud.usgmtr.commons.UmMessageType
import com.vmware.cloud.usgmtr.commons.Loggable

import com.vmware.cloud.usgmtr.apimsg.Notice

trait UmServiceNotifier extends Loggable {
  /**
   * A short expiry that callers may pass as opExpiresSecs.
   */
  protected val TypicalExpiresSecs = Some(5)

  def sendNotice(text: String, msgType: UmMessageType.Value, opExpiresSecs: Option[Int] = None):Unit = {
    logDebug(text)
    ServiceSender.send(new Notice(providerId = State.providerId, text = text, msgType = msgType, opExpiresSecs = opExpiresSecs))
  }
}
