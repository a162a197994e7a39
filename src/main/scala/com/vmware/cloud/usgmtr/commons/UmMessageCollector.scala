package com.vmware.cloud.usgmtr.commons

/** Writes the messages shown to users to the log, at the level of their type. */
object UmMessageCollector extends Loggable {
  /** A background message, shown in the status bar. */
  def notify_msg(msg: String, msgType: UmMessageType.Value): Unit = log("notify", msg, msgType)

  /** A message shown on the page the user is working on. */
  def ui_msg(msg: String, msgType: UmMessageType.Value): Unit = log("ui", msg, msgType)

  private def log(channel: String, msg: String, msgType: UmMessageType.Value): Unit = msgType match {
    case UmMessageType.Error => logError(s"$channel: $msg")
    case UmMessageType.Warning => logWarn(s"$channel: $msg")
    case _ => logInfo(s"$channel: $msg")
  }
}
