/*
 * Lists, deletes, restores and edits vcac servers on a Lift page. Table rows are bound from the
 * vcacServers table, and a restore also pushes a change event to the provider's queue. Editing
 * loads the server named by svOpEditingServerId into the shared form fields. Saving validates
 * them, then enqueues a certificate check that carries the credentials and cafe details.
 */
package com.vmware.cloud.usgmtr.snippet

import com.vmware.cloud.usgmtr.RunState.svOpEditingServerId
import com.vmware.cloud.usgmtr.apimsg.{CheckCertificate, ServersChangeEvent, TestingCredentials, VcacServerT, VraCertOtherInfo}
import com.vmware.cloud.usgmtr.commons.ServerType
import com.vmware.cloud.usgmtr.model.VcacDeleter
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.schema.{UmSchema, VcacServer}
import net.liftweb.http.SHtml
import net.liftweb.util.CssSel
import net.liftweb.util.Helpers._

class ManageVcacServers extends ManageServers[VcacServer] with ServerWithoutCert {

  /**
   * Prefixing the id with the server type keeps row ids distinct from other server kinds' rows.
   */
  override def cssSel(vcacServer: VcacServer): CssSel = {
    "#row [id]" #> s"${ServerType.vcacServers}-${vcacServer.id}" &
    super.cssSel(vcacServer)
  }

  def serversList: CssSel = {
    import org.squeryl.PrimitiveTypeMode._
    "#row" #> serverToCssSel(UmSchema.vcacServers)
  }

  def addButton: CssSel = addServer("_vcacServer")

  override protected def isActive(server: VcacServer): Boolean = server.active

  override protected def deleteServer(server: VcacServer): Unit = {
    VcacDeleter.delete(server)
  }

  override protected def undeleteServer(server: VcacServer): Unit = {
    PushQueues.enqueue(Authenticator.providerId, ServersChangeEvent(Seq(VcacServerT(server))))
    super.undeleteServer(server)
  }

  override protected def setCommon(s: VcacServer): Unit = {
    super.setCommon(s)

    cafeHost = s.cafeHost
    // Clearing the cafe credentials keeps stored values out of the form, so cafePass is empty and
    // the password box renders blank.
    cafeUser = ""
    cafePass = ""
  }

  def editServer: CssSel = {
    import org.squeryl.PrimitiveTypeMode._

    svOpEditingServerId.get.foreach {id =>
      UmSchema.vcacServers.lookup(id).map(_.decrypted).foreach(setCommon)
    }

    def startSave() = {
      errors.clear()

      // Gives Some(true) for another inactive server with this host, Some(false) for an active
      // one, and None when there is no duplicate.
      val opExistingIsInactive = UmSchema.vcacServers.where(s => s.host === host and s.id <> id).headOption.map(!_.active)
      if (opExistingIsInactive.isDefined) {
        errors += serverExistsMsg(s"with host $host", opExistingIsInactive.getOrElse(false))
      } else if (Seq(host, user, password).exists(_.isEmpty)) {
        errors += "All fields are required"
      } else {
        PushQueues.enqueue(Authenticator.providerId, CheckCertificate(
          ServerType.vcacServers, host, 443, Some(TestingCredentials(user,password)), Some(VraCertOtherInfo(id, cafeHost, cafeUser, cafePass))
        ))
      }

      // Validation failures stay in the dialog; otherwise the server list reloads.
      if (errors.isEmpty) unblockAndRun(reloadVcacServers) else showErrors
    }

    hostUserPassControls &
    cafeControls &
    closeButtons(startSave)
  }

  private def cafeControls = {
    "#cafeHost" #> SHtml.text(cafeHost, s => cafeHost = s.trim) &
    "#cafeUser" #> SHtml.text(cafeUser, s => cafeUser = s.trim) &
    "#cafePass" #> {
      // A non-empty cafePass is shown as UnsetPassword, never as its own text.
      val value = if (cafePass.isEmpty) "" else UnsetPassword
      SHtml.password(value, ifPasswordSet(p => cafePass = p))
    }
  }
}
