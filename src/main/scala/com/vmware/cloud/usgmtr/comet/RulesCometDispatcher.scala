package com.vmware.cloud.usgmtr.comet

import net.liftweb._
import http._
import actor._

object RulesCometDispatcher extends LiftActor with ListenerManager {
  def createUpdate = "Not used"

  // pass every message on to the listeners
  override def lowPriority = {
    case x => updateListeners(x)
  }
}

case object UpdateResourceTree
