/*
 * Keeps a shared list of background messages: each add also goes to UmMessageCollector.notify_msg,
 * and each add or clear sends Update to MessageDispatcher, while expire() prunes the list without
 * sending Update.
 */
package com.vmware.cloud.usgmtr

import org.scala_tools.time.Imports._
import comet.{MessageDispatcher, Update}
import commons.{UmMessageCollector, UmMessageType}

object MainMsgCollector extends msg.MsgCollector {

    val TypicalExpiresSecs = 5

    val bgMsgList = new BgMsgList()

    def add(msg: String, msgType: UmMessageType.Value) {
        add(BgMsg(msg, msgType))
    }

    def add(msg: String, msgType: UmMessageType.Value, expiresSecs:Int) {
        // An expiresSecs of 5 sets the expiry five seconds after this call; the two-argument add
        // passes no expires value.
        add(BgMsg(msg, msgType, expires = Some(DateTime.now.plusSeconds(expiresSecs))))
    }

    def add(bgMsg: BgMsg) {
        bgMsgList.add(bgMsg)
        UmMessageCollector.notify_msg(bgMsg.message, bgMsg.msgType)
        update()
    }

    def clear(lastSeen: DateTime = DateTime.now) {
        bgMsgList.clear(lastSeen)
        update()
    }

    def clearClass(msgClass: String) {
        bgMsgList.clearClass(msgClass)
        update()
    }

    def expire() = {
        bgMsgList.expire()
    }

    private def update() { MessageDispatcher ! Update }

}
