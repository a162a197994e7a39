package bootstrap.liftweb

import com.vmware.cloud.usgmtr.RunState
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.snippet.Authenticator
import org.joda.time.DateTime

/**
 * Expiry of logins (RunState.loggedInUsers, keyed by session id): a login ends `timeoutMinutes`
 * after the session's last page request.
 */
object SessionExpiration extends Loggable {
  val timeoutMinutes = 30

  /** When a login made or renewed now expires. */
  def timeoutTime: DateTime = DateTime.now.plusMinutes(timeoutMinutes)

  /**
   * Logs the session out when its login has expired. Otherwise a test for a page request (not
   * one through comet) renews the login. Runs in the session's scope.
   */
  def testSession(sessionId: String, viaComet: Boolean): Unit =
    RunState.loggedInUsers.get(sessionId).foreach { user =>
      if (user.expiresAt.isBeforeNow) {
        logInfo(s"Login of session $sessionId expired")
        RunState.loggedInUsers -= sessionId
        Authenticator.logOut()
      } else if (!viaComet) user.expiresAt = timeoutTime
    }
}
