/*
 * Renders a login form whose fields are stored in per-session variables, and on submit checks the
 * credentials locally first and then against the first configured LDAP server. A match sets the
 * run state to the resulting user type, records the HTTP session id as a logged-in user, and
 * redirects administrators to the manage page and others to reports. Logging out undoes this and
 * clears the stored credentials.
 */
package com.vmware.cloud.usgmtr.snippet

import bootstrap.liftweb.Paths
import com.vmware.cloud.usgmtr._
import com.vmware.cloud.usgmtr.auth.Ldap
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.schema.{UmSchema, User}
import net.liftweb.common.Box
import net.liftweb.http.js.JE.JsRaw
import net.liftweb.http.js.JsCmds.{Script, jsExpToJsCmd}
import net.liftweb.http.{S, SHtml, SessionVar}
import net.liftweb.util.Helpers
import net.liftweb.util.Helpers._
import org.squeryl.PrimitiveTypeMode._

import scala.xml.{Node, NodeSeq}

/** Handles authentication of the user */
class Authenticator extends Loggable {

  def authForm(content: NodeSeq): NodeSeq = {
    // The user name is trimmed before it is stored, so " bob " becomes "bob"; the password is
    // stored as typed.
    val result = Helpers.bind("auth", content,
      "username" -> SHtml.text(Authenticator.svUsername, (dn) => Authenticator.svUsername(dn.trim), "id" -> "userName"),
      "password" -> SHtml.password(Authenticator.svPassword, Authenticator.svPassword(_), "id" -> "password"),
      "submit" -> SHtml.submit(" Log In ", logIn, "id" -> "submit"))
    result
  }

  /**
    * 1) Check locally
    * 2) Check LDAP
    */
  private def logIn(): Unit = {
    val adminTypeOption = for {
      // Because of orElse, LDAP is tried only when the local check returns None.
      userType <- authLocally orElse authWithLdap
    } yield {
      RunState.changeTo(userType)
      for (id <- getSessionId) {
        RunState.loggedInUsers = RunState.loggedInUsers + (id -> LoggedInUser(id))
      }

      val landingPage = if (RunState.isAdmin) Paths.manage else Paths.reports
      // S.redirectTo ends the request by throwing, so a successful login never reaches the error
      // check below.
      S.redirectTo(landingPage)
    }

    // An empty option means both the local and the LDAP check failed.
    if (adminTypeOption.isEmpty) {
      S.error("Login failed")
    }
  }

  def logOut(content: NodeSeq): NodeSeq = {
    for (id <- getSessionId) {
      RunState.loggedInUsers = RunState.loggedInUsers - id
    }
    Authenticator.logOut()
    S.redirectTo(Paths.index)
  }

  def adjustFields: Node = {
    Script(new JsRaw("$(function() { $(\"#userName\").focus(); })"))
  }

  /**
   * Empty when there is no Lift session or no HTTP session behind it, and then the logged-in users
   * map is left alone.
   */
  private def getSessionId: Option[String] = Box.box2Option(for {
    session <- S.session
    httpSession <- session.httpSession
  } yield httpSession.sessionId)


  /** Return authenticated user type as Administrator, User, or None */
  private def authLocally: Option[UserType.Value] = {
    if (Authenticator.svPassword.get == "" && RunState.isDevMode) {
      // TODO remove this temporary workaround
      Some(UserType.Administrator)
    } else if (Authenticator.svPassword.get == "u" && RunState.isDevMode) {
      // TODO remove this temporary workaround
      Some(UserType.User)
    } else if (User.exists(Authenticator.svUsername.get, Authenticator.svPassword.get)) {
      // TODO set appropriate role
      Some(UserType.Administrator)
    } else None
  }

  /** Return authenticated user type as Administrator or None */
  private def authWithLdap: Option[UserType.Value] = {
    for {
    // TODO create authentication source selection form with provider id
      ldapServer <- UmSchema.ldapServers.headOption
      userName = Authenticator.svUsername.get
      password = Authenticator.svPassword.get
      // An empty user name or password skips LDAP, and getOrElse turns that into None.
      if !userName.isEmpty && !password.isEmpty
    } yield {
      try {
        val errorMsg = Ldap.authenticate(ldapServer, userName, password)
        logDebug(errorMsg)

        // An empty error message from Ldap.authenticate means success; an exception is logged and
        // counts as failure.
        if (!errorMsg.isEmpty) None
        else Some(UserType.Administrator)

      } catch {
        case ex: Exception =>
          logError(ex.getMessage, ex)
          None
      }
    }
  }.getOrElse(None)
}

/** Session variable and methods related to management of it */
object Authenticator {

  /**
   * Session-scoped, so each browser session keeps its own credentials, which start empty.
   */
  object svUsername extends SessionVar[String]("")
  object svPassword extends SessionVar[String]("")
  private object svProviderId extends SessionVar[Int](1) //TODO set default Provider ID from property file

  def providerId = svProviderId.get

  def logOut(): Unit = {
    RunState.changeTo(UserType.Unspecified)
    svPassword("")
    svUsername("")
  }

}
