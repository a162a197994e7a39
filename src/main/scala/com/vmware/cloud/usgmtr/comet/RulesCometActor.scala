/*
 * Registers with RulesCometDispatcher and pushes jsTreeReload to the browser whenever an
 * UpdateResourceTree message arrives.
 */
package com.vmware.cloud.usgmtr.comet

import net.liftweb._
import http._
import actor._
import scala.xml.NodeSeq

class RulesCometActor extends CometActor with CometListener {
  def registerWith = RulesCometDispatcher

  import com.vmware.cloud.usgmtr.snippet.Rules.jsTreeReload

  override def lowPriority = {
    case UpdateResourceTree => partialUpdate(jsTreeReload)
  }

  /**
   * Renders empty markup, so all visible output comes through partial updates.
   */
  def render: RenderOut = NodeSeq.Empty
}
