package com.vmware.cloud.usgmtr.comet

import scala.xml.Text
import net.liftweb.actor.LiftActor
import net.liftweb.http.{CometActor, CometListener, ListenerManager, RenderOut}
import net.liftweb.http.js._
import net.liftweb.http.js.JsCmds.SetHtml
import net.liftweb.util.Helpers._
import net.liftweb.util.Schedule
import com.vmware.cloud.usgmtr.commons.RuntimeUtil

/**
 * Comet actor for showing system info for support.
 */
class SupportCometActor extends CometActor with CometListener {
  /** Timer tick */
  private case object Tick

  // Schedule next Tick
  schedTick()

  /** Last reported heap String */
  private var lastHeapString = ""

  /** Last reported open files String */
  private var lastOpenFilesString = ""

  /** Last reported load average String */
  private var lastLoadAvgString = ""

  /**
   * Register with SupportCometDispatcher.
   * @return SupportCometDispatcher
   */
  def registerWith = SupportCometDispatcher

  /** Schedule next Tick to fire in 1 second. */
  private def schedTick() = Schedule.schedule(this, Tick, 1 second)

  /** Helper to get heap String via RuntimeUtil */
  private def heapString = RuntimeUtil.heap(None, true)

  /**
   * Actor message handler.
   * @return PartialFunction handling Tick
   */
  override def lowPriority: PartialFunction[Any, Unit] = {
    // Push changed data to the page
    case Tick =>
      var sets: Seq[JsCmd] = Seq()

      val newHeapString = heapString
      // Only values that differ from the last push are sent, so unchanged fields cost no client
      // traffic.
      if (newHeapString != lastHeapString) {
        lastHeapString = newHeapString
        sets :+= SetHtml("heap", Text(lastHeapString))
      }

      val newLoadAvgString = RuntimeUtil.loadAverage
      if (newLoadAvgString != lastLoadAvgString) {
        lastLoadAvgString = newLoadAvgString
        sets :+= SetHtml("loadAvg", Text(lastLoadAvgString))
      }

      val newOpenFilesString = RuntimeUtil.openFilesInfo
      if (newOpenFilesString != lastOpenFilesString) {
        lastOpenFilesString = newOpenFilesString
        sets :+= SetHtml("openFiles", Text(lastOpenFilesString))
      }

      // The guard is needed because reduceLeft throws on an empty Seq. When something changed, all
      // SetHtml commands go to the page as one combined update.
      if (!sets.isEmpty) partialUpdate(sets.reduceLeft(_ & _))
      // Each Tick schedules exactly one successor, so the one-second loop continues only if this
      // line is reached.
      schedTick()
  }

  /**
   * Render the system info panel.
   * @return RenderOut
   */
  def render: RenderOut =
    ("#heap *" #> Text(heapString)) &
      ("#loadAvg *" #> Text(RuntimeUtil.loadAverage)) &
      ("#openFiles *" #> Text(RuntimeUtil.openFilesInfo))
}

/**
 * ListenerManager which is essentially a notification system for us to notify
 * all SupportCometActors about changed data.
 */
object SupportCometDispatcher extends LiftActor with ListenerManager {
  /**
   * ListenerManager requires this. SupportCometActor's handler matches only Tick, so the value is
   * not acted on.
   */
  def createUpdate = "Not used"

  /**
   * Actor message handler.
   * @return PartialFunction handling every message
   */
  override def lowPriority: PartialFunction[Any, Unit] = {
    // Send changed data to listeners
    case s => updateListeners(s)
  }
}
