/*
 * Builds the edit form for a vCenter Operations Manager server: it loads the server being edited,
 * binds its fields to form inputs and, on save, either shows the collected errors or saves,
 * requests validation and reloads the server list.
 */
package com.vmware.cloud.usgmtr
package snippet

import scalaz._
import Scalaz._

import scala.xml.Text

import net.liftweb.http.SHtml.{text, password}
import net.liftweb.util.Helpers._

import org.squeryl.PrimitiveTypeMode._

import schema.{UmSchema, VcopsServer}
import model.VcOpsServer
import commons.Loggable

class ManageVcopsServer extends ManageServer with ServerWithoutCert with Forms with Reloaders
    with Loggable {

  var vcopsServer = VcopsServer()

  def editServer = {
    // Reset on each render so an earlier edit never carries into a new or different form.
    vcopsServer = VcopsServer()
    RunState.svOpEditingServerId.get foreach { id =>
      // The stored record is decrypted before editing; if the id has no record, the fresh blank
      // server stays.
      UmSchema.vcopsServers lookup id map { _.decrypted } foreach { vcopsServer = _ }
    }

    def save() = {
      logInfo("Saving vCenter Operations Manager server")
      errors.clear()

      // A blank user name or password blocks the save, so the host is not checked here.
      if (Seq(vcopsServer.userName, vcopsServer.password) exists { _.isEmpty }) {
        errors += "Required fields are missing"
      } else {
        VcOpsServer.saveAndRequestValidation(vcopsServer)
      }

      if (errors.nonEmpty) showErrors else unblockAndRun(reloadVcopsServers)
    }

    "#host" #> Text(vcopsServer.host) &
    "#user" #> text(vcopsServer.userName, s => vcopsServer = vcopsServer.copy(userName = s.trim)) &
    "#password" #> password(
      vcopsServer.password.isEmpty ? "" | UnsetPassword,
      ifPasswordSet(p => vcopsServer = vcopsServer.copy(password = p))) &
    closeButtons(save)
  }
}
