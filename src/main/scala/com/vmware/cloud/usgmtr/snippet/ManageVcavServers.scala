/*
 * Lists the stored vcavServers rows and drives their edit dialog, adding version, port and a
 * type-prefixed row id to the shared ManageServers bindings. editServer fills the form from the
 * server whose id is held in RunState.svOpEditingServerId, and acceptAndSave validates it. Valid
 * input enqueues a certificate check instead of writing the row here.
 */
package com.vmware.cloud.usgmtr.snippet

import scala.xml.Text
import scalaz._
import Scalaz._
import net.liftweb._
import http.js.JsCmd
import http.SHtml
import util.Helpers._
import org.squeryl.PrimitiveTypeMode._
import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.schema.UmSchema.vcavServers
import com.vmware.cloud.usgmtr.model.{ VcavDeleter, GeneralSaver }
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.RunState
import com.vmware.cloud.usgmtr.commons.ServerType

class ManageVcavServers extends ManageServers[VcavServer] with ServerWithoutCert {
  override def cssSel(server: VcavServer) = {
    "#row [id]" #> s"${ ServerType.vcavServers }-${ server.id }" &
      "#version" #> Text(server.version) &
      "#port" #> Text(server.port.toString) &
      super.cssSel(server)
  }

  def serversList = "#row" #> serverToCssSel(vcavServers)

  def addButton = addServer("_vcavServer")

  override protected def setCommon(s: VcavServer) {
    // The form keeps the port as text, so it is parsed again on accept.
    port = s.port.toString
    super.setCommon(s)
  }

  override protected def isActive(server: VcavServer) = server.active

  override protected def deleteServer(server: VcavServer) {
    VcavDeleter.delete(server)
  }

  override protected def undeleteServer(server: VcavServer) {
    PushQueues.enqueue(Authenticator.providerId, ServersChangeEvent(Seq(VcavServerT(server))))
    super.undeleteServer(server)
  }

  def editServer = {
    for {
      // If no id is set or no row matches, the fields keep their previous values.
      id <- RunState.svOpEditingServerId.get
      decryptedServer <- vcavServers.lookup(id).map(_.decrypted)
    } setCommon(decryptedServer)

    // Validates the form and, if it is valid, asks the collector to check the server's certificate
    def acceptAndSave: JsCmd = {
      errors.clear()
      asInt(port).toOption match {
        case Some(intPort) =>
          val opExistingIsInactive =
            // Some(true) means a matching row at this host and port is inactive; isDefined catches
            // any match whose id differs from id.
            vcavServers.where(s => s.host === host and s.port === intPort and s.id <> id).headOption.map(!_.active)

          if (Seq(host, port, user, password).exists(_.isEmpty))
            errors += "All fields are required"
          else if (opExistingIsInactive.isDefined)
            errors += serverExistsMsg("with host " + host + " and port " + port, opExistingIsInactive | false)
          else {
            // No row is written here; the request carries the credentials and
            // GeneralSaver.Other(id).
            PushQueues.enqueue(Authenticator.providerId,
              CheckCertificate(ServerType.vcavServers, host, intPort, Some(TestingCredentials(user, password)),
                Some(GeneralSaver.Other(id))))
          }
        case None => errors += "Port must be numeric"
      }
      // Any error from either branch keeps the dialog open and shows the messages.
      if (errors.isEmpty) unblockAndRun(reloadVcavServers) else showErrors
    }

    hostUserPassControls &
      "#port" #> SHtml.text(port, port = _) &
      closeButtons(() => acceptAndSave)
  }
}
