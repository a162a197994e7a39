/*
 * Tracks the current session's role in a Lift session variable and derives login and admin status
 * from it. Changing to a different role re-initializes the inventory tree, unless the new role is
 * Unspecified. The configuration checks query the schema for at least one provider or email
 * server.
 */
package com.vmware.cloud.usgmtr

import com.vmware.cloud.usgmtr.schema._
import org.squeryl.PrimitiveTypeMode._
import bootstrap.liftweb.SessionExpiration
import org.scala_tools.time.TypeImports._
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.vctree.InventoryTree
import net.liftweb.http.SessionVar

object RunState extends Loggable {
  /**
   * Defaults to Unspecified, which loggedIn reads as logged out.
   */
  private object userType extends SessionVar[UserType.Value](UserType.Unspecified)

  object svOpEditingServerId extends SessionVar[Option[Int]](None)
  object svOpCurrentCustomer extends SessionVar[Option[Customer]](None)

  val isDevMode: Boolean = InitParams.developerMode

  var loggedInUsers = Map[String, LoggedInUser]()

  def changeTo(newUserType: UserType.Value) = {
    if (newUserType != userType.get) {
      logInfo("Changing role to " + newUserType)
      userType(newUserType)
      // Runs only after the role really changed, so repeated calls with the same role skip this
      // rebuild.
      if(loggedIn) InventoryTree.init()
    }
  }

  def loggedIn = {
    userType.get != UserType.Unspecified
  }

  def isAdmin = userType.get == UserType.Administrator

  def providerConfigured: Boolean = {
    UmSchema.providers.headOption.nonEmpty
  }

  def emailConfigured: Boolean = {
    UmSchema.emailServer.headOption.nonEmpty
  }
}

/**
 * The default expiry is computed anew for each instance built without one.
 */
case class LoggedInUser(sessionId: String, var expiresAt: DateTime = SessionExpiration.timeoutTime)

object UserType extends Enumeration {
  val Unspecified, Administrator, User = Value
}
