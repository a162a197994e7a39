package com.vmware.cloud.usgmtr

import org.scala_tools.time.Imports._

import com.vmware.cloud.usgmtr.commons.UmMessageType

/**
 * A background message for the status bar. A message with replaceSameSource replaces the earlier
 * messages of its source (its class); one with expires is dropped at that time.
 */
case class BgMsg(message: String,
                 msgType: UmMessageType.Value,
                 expires: Option[DateTime] = None,
                 source: String = "",
                 replaceSameSource: Boolean = false) {
  val time: DateTime = DateTime.now

  def opExpiresAt: Option[DateTime] = expires
  def msgClass: String = source
  def onePerClass: Boolean = replaceSameSource
}

object BgMsg {
  /** A message that replaces the earlier ones of class cls; onePerClass(cls) _ makes messages of that class. */
  def onePerClass(cls: String)(message: String, msgType: UmMessageType.Value): BgMsg =
    BgMsg(message, msgType, source = cls, replaceSameSource = true)

  /** The same in one parameter list (the DummyImplicit only tells the two apart after erasure). */
  def onePerClass(cls: String, message: String, msgType: UmMessageType.Value)(implicit d: DummyImplicit): BgMsg =
    onePerClass(cls)(message, msgType)
}
