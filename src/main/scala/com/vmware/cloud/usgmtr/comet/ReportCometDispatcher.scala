/*
 * Relays each of the four report messages it handles to every listener registered with it, so
 * every open report page updates together.
 */
package com.vmware.cloud.usgmtr.comet

object ReportCometDispatcher extends net.liftweb.actor.LiftActor with net.liftweb.http.ListenerManager {
  /**
   * Placeholder; ReportCometActor handles only the forwarded report messages.
   */
  def createUpdate = "Not used"

  // process the messages
  override def lowPriority: PartialFunction[Any, Unit] = {
    case rr: RenderReport => updateListeners(new RenderReport(rr.im))

    case rf: RenderReportFilename => updateListeners(new RenderReportFilename(rf.entry))

    case DeleteReportFiles() => updateListeners(DeleteReportFiles())

    case ClearReport => updateListeners(ClearReport)
  }
}
