package com.vmware.cloud.usgmtr

import org.scala_tools.time.Imports._

case class BgMsgList() {
  private var _messages: List[BgMsg] = Nil

  def messages = synchronized { _messages }
  def add(bgMsg: BgMsg) =
    synchronized {
      // clearClass re-enters the monitor this thread already holds, so a one-per-class message
      // replaces earlier ones of its class before it is appended.
      limitToOnePerClass(bgMsg)
      // takeRight keeps the newest 1000, so the list never exceeds 1001 and the oldest entry is
      // the one dropped.
      _messages = _messages.takeRight(1000) :+ bgMsg
    }

  def clear(lastSeen: DateTime = DateTime.now) =
    synchronized {
      _messages = _messages filter { _.time > lastSeen }
    }

  def clearClass(msgClass: String) =
    synchronized {
      _messages = _messages filterNot { _.msgClass == msgClass }
    }

  def expire(): Int =
    synchronized {
      val startSize = _messages.size

      _messages = _messages filter {
        // Messages without opExpiresAt never expire.
        _.opExpiresAt map { _ > DateTime.now } getOrElse true
      }

      startSize - _messages.size // return number of items expired
    }

  private def limitToOnePerClass(bgMsg: BgMsg) =
    if (bgMsg.onePerClass) {
      clearClass(bgMsg.msgClass)
    }
}
