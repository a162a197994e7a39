/*
 * Lift snippet that lists, adds, edits and deletes Desktone DaaS server records, building on the
 * shared server-management base and adding a session-models column and form field. Editing loads
 * the chosen server (decrypted) into shared form fields through setCommon. The close button then
 * validates those fields and, if they pass, enqueues a certificate check on port 443 that carries
 * the credentials and an OtherDaaS payload. Undeleting also pushes a servers-change event.
 */
package com.vmware.cloud.usgmtr.snippet

import com.vmware.cloud.usgmtr.RunState
import com.vmware.cloud.usgmtr.apimsg.{CheckCertificate, DesktoneServerT, ServersChangeEvent, TestingCredentials}
import com.vmware.cloud.usgmtr.commons.ServerType
import com.vmware.cloud.usgmtr.model.DesktoneDeleter
import com.vmware.cloud.usgmtr.model.GeneralSaver.OtherDaaS
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.schema.{DesktoneServer, UmSchema}
import net.liftweb.http.SHtml
import net.liftweb.util.CssSel
import net.liftweb.util.Helpers._
import scala.xml.Text
import org.squeryl.PrimitiveTypeMode._
import scalaz.Scalaz.ToOptionOpsFromOption

class ManageDesktoneServers
    extends ManageServers[DesktoneServer]
    with ServerWithoutCert {

  /**
   * Row ids join the server type and record id, so server 7 gets "<type>-7" and cannot collide
   * with rows of other server types.
   */
  override def cssSel(server: DesktoneServer): CssSel = {
    "#row [id]" #>
      s"${ServerType.horizonDaasServers.toString}-${server.id}" &
    "#sessionModels" #> Text(server.sessionModels.toString) &
    super.cssSel(server)
  }

  def serversList =
    "#row" #> serverToCssSel(view2QueryAll(UmSchema.desktoneServers))
  def addButton = addServer("_horizonDaasServer")

  protected override def isActive(server: DesktoneServer) = server.active
  protected override def deleteServer(server: DesktoneServer): Unit =
    DesktoneDeleter.delete(server)

  /**
   * Announces the restored server to the provider's push queue before the base undelete runs.
   */
  protected override def undeleteServer(server: DesktoneServer) {
    PushQueues.enqueue(
        Authenticator.providerId,
        ServersChangeEvent(Seq(DesktoneServerT(server))))
    super.undeleteServer(server)
  }

  /**
   * Session models are kept as text so the form's text field can bind and edit them directly.
   */
  protected override def setCommon(s: DesktoneServer) {
    super.setCommon(s)
    sessionModels = s.sessionModels.toString
  }

  def editServer = {
    // Runs only when an editing id is set; an unknown id leaves the form fields unchanged.
    RunState.svOpEditingServerId.get foreach { id =>
      UmSchema.desktoneServers
        .lookup(id)
        .map(_.decrypted)
        .foreach(setCommon)
    }

    // Validates the form and queues a certificate check for the entered server
    def startSave = {
      errors.clear

      // Any other server with the same host blocks the save, active or not; the flag only chooses
      // the message wording.
      val opExistingIsInactive = UmSchema.desktoneServers
          .where(s => s.host === host and s.id <> id)
          .headOption.map(!_.active)

      if (opExistingIsInactive.isDefined)
        errors += serverExistsMsg("with host " + host, opExistingIsInactive | false)
      else if (Seq(host, user, password, sessionModels).exists(_.isEmpty))
        errors += "All fields are required"
      else if (asInt(sessionModels).isEmpty)
        errors += "Session models must be numeric"
      else
        PushQueues.enqueue(
          Authenticator.providerId,
          CheckCertificate(
            ServerType.horizonDaasServers,
            host, 443, Some(TestingCredentials(user, password)),
            Some(
              new OtherDaaS(id, sessionModels.toInt)
            )
          )
        )

      if (!errors.isEmpty) showErrors
      else unblockAndRun(reloadDesktoneServers)
    }

    hostUserPassControls &
    "#sessionModels" #> SHtml.text(sessionModels, sessionModels = _) &
    closeButtons(() => startSave)
  }
}
