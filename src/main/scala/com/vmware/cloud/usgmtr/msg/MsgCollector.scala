package com.vmware.cloud.usgmtr.msg

import com.vmware.cloud.usgmtr.commons.UmMessageType

/** Collects messages for the user. */
trait MsgCollector {
  def add(msg: String, msgType: UmMessageType.Value): Unit
}
