package com.vmware.cloud.usgmtr
package comet

import org.scala_tools.time.Imports._
import net.liftweb.actor.LiftActor
import net.liftweb.http.ListenerManager
import net.liftweb.http.CometActor
import net.liftweb.http.CometListener
import net.liftweb.http.SHtml._
import net.liftweb.http.js.JE._
import net.liftweb.http.js.JsCmds._
import net.liftweb.util.Helpers._
import net.liftweb.util.Schedule

case object Update

class StatusMessages extends CometActor with CometListener {

    override def registerWith = MessageDispatcher

    override def lowPriority = {
        case Update ⇒ partialUpdate(
            SetHtml("status_message_container", msgArea) &
            JsRaw("$(this).trigger('resize')"))
        // Expire old messages once a second and notify listeners if any were dropped
        case Tick ⇒
            if (MainMsgCollector.expire() > 0) {
                MessageDispatcher ! Update
            }
            schedTick()
    }

    private case object Tick

    private def schedTick() = Schedule.schedule(this, Tick, TimeSpan(1000))

    schedTick()

    private def msgArea = {
        val messages = MainMsgCollector.bgMsgList.messages
    <span>
      <ul id="statusMessages">
        {
        messages.map {
            bgMsg ⇒
        <li>
          {bgMsg.message}
        </li>
        }
        }
      </ul>
      {
                if (messages.nonEmpty)
                    ajaxButton("Clear", () ⇒ {
                        MainMsgCollector.clear(DateTime.now)
                        Noop
                    },
                        "id" -> "clearStatusMessages")
      }
    </span>
    }

    def render = "#status_message_container *" #> msgArea
}

object MessageDispatcher extends LiftActor with ListenerManager {

    def createUpdate = "Not used"

    override def lowPriority = {
        case Update ⇒ updateListeners(Update)
    }
}
