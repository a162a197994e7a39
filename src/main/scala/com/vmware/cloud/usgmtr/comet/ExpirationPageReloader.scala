/*
 * Keeps a browser page in step with its Lift session's login expiry: a Tick checks the session
 * and, while the user stays logged in, sleeps until just past their expiry time. Once they are no
 * longer logged in, it pushes a page reload to the client and keeps re-checking every ten seconds.
 */
package com.vmware.cloud.usgmtr
package comet

import bootstrap.liftweb.SessionExpiration
import net.liftweb.http.{ CometActor, RenderOut }
import net.liftweb.http.js.JsCmds
import net.liftweb.util.Helpers
import org.joda.time.{ DateTime, Seconds }
import net.liftweb.util.Schedule
import scala.xml.NodeSeq

class ExpirationPageReloader extends CometActor {

  import Helpers.intToTimeSpanBuilder

  private case object Tick

  override def lowPriority: PartialFunction[Any, Unit] = {
    case Tick => {
      sesId match {
        case None =>
          this.schedTick()
        case Some(sessionId) =>
          SessionExpiration.testSession(sessionId, viaComet = false)
          // The session test runs first so that the login state is current before choosing between
          // waiting for expiry and reloading.
          if (RunState.loggedIn) {
            scheduleNextTickJustAfterExpiration()
          } else {
            this.partialUpdate(JsCmds.Reload)
            this.schedTick()
          }
      }
    }
  }

  /**
   * Without an argument, the next Tick comes ten seconds later.
   */
  private def schedTick(secs: Int = 10) = Schedule.schedule(this, Tick, secs seconds)

  private def scheduleNextTickJustAfterExpiration() {
    sesId match {
      case None =>
        this.schedTick()
      case Some(sessionId) =>
        RunState.loggedInUsers.get(sessionId) foreach { u =>
          // If expiresAt is 30 seconds ahead, secondsBetween gives 30 and the next Tick is
          // scheduled in 31 seconds.
          val seconds = Seconds.secondsBetween(DateTime.now, u.expiresAt).getSeconds + 1 // one second past the expiry time
          this.schedTick(seconds)
        }
    }
  }

  // This runs when the actor is constructed and starts the tick loop.
  scheduleNextTickJustAfterExpiration()

  override def render: RenderOut = NodeSeq.Empty

  /**
   * Gives None while theSession is null.
   */
  private def sesId = Option(this.theSession) map { _.uniqueId }
}
