/*
 * Shows a message to the user both as a Lift page notice or error and through UmMessageCollector
 * with a level, which is fixed to Error for errors.
 */
package com.vmware.cloud.usgmtr.util

import com.vmware.cloud.usgmtr.commons.{UmMessageCollector, UmMessageType}
import net.liftweb.http.S

object SNotify {
  def notice(msg: String, level: UmMessageType.Value): Unit = {
    S.notice(msg)
    UmMessageCollector.ui_msg(msg, level)
  }

  def error(msg: String): Unit = {
    S.error(msg)
    UmMessageCollector.ui_msg(msg, UmMessageType.Error)
  }
}
