/*
 * Lift snippet for NSX servers: renders table rows from UmSchema.nsxServers, deletes servers and
 * drives the edit form. Rows get a port and vchost cell on top of the shared ManageServers
 * bindings. Editing first loads the server chosen in RunState into the form fields, then on accept
 * validates them and enqueues a CheckCertificate message instead of writing to the database
 * itself.
 */
package com.vmware.cloud.usgmtr.snippet
import com.vmware.cloud.usgmtr.commons.ServerType._
import org.squeryl.PrimitiveTypeMode._
import bootstrap.liftweb.UmActors.internalApi
import com.vmware.cloud.usgmtr.model.NsxDeleter
import com.vmware.cloud.usgmtr.model.GeneralSaver._
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.schema.{VcServer, NsxServer, UmSchema}
import com.vmware.cloud.usgmtr.apimsg.{StopMeterNSX, NsxServerT, TestingCredentials, CheckCertificate}
import com.vmware.cloud.usgmtr.RunState
import scala.xml.Text
import net.liftweb.util.Helpers._
import net.liftweb.http.SHtml

class ManageNsxServers extends ManageServers[NsxServer] with ServerWithoutCert 
{ 
  override def cssSel(server: NsxServer) =
      "#row [id]" #> s"${nsxServers.toString}-${server.id}" &
      "#port" #> Text(server.port.toString) &
      "#vchost" #> Text(server.vchost.toString) &
      super.cssSel(server)
  def serversList = "#row" #> serverToCssSel(UmSchema.nsxServers)
  def addButton = addServer("_nsxServer")
  override protected def setCommon(s: NsxServer) = 
  {
    port = s.port.toString
    super.setCommon(s)
    vchost = s.vchost
  }
  override protected def isActive(server: NsxServer) = server.active
  override protected def deleteServer(server: NsxServer) = 
  {
    // A vCenter whose host equals this vchost decides the path: the shared delete plus a
    // StopMeterNSX to internalApi, otherwise NsxDeleter alone.
    if (UmSchema.vcServers.where(s => s.host === server.vchost).headOption.isDefined) 
    {
      super.deleteServer(server)
      internalApi ! StopMeterNSX(NsxServerT(server))
    }
    else 
      NsxDeleter.delete(server)
  }
  def editServer = 
  {
    // The form is only prefilled when an editing id is set and that row exists; the decrypted copy
    // is used.
    RunState.svOpEditingServerId.get.foreach(id =>
      UmSchema.nsxServers.lookup(id).map(_.decrypted).foreach(s => setCommon(s)))
    // Validates the form and queues a certificate check that saves the server
    def acceptAndSave: net.liftweb.http.js.JsCmd =
    {
      errors.clear
      // The port check runs first, so an empty port yields "Port must be numeric", not the
      // required-fields message.
      asInt(port).toOption match {
        case Some(p) =>
          if (Seq(host, port, user, password, vchost).exists(_.isEmpty)) errors += "All fields are required"
          else if (UmSchema.vcServers.where(_.host === vchost).headOption.isDefined) {
            // The server being edited (id) is left out, so it can keep its own vchost.
            if (UmSchema.nsxServers.where(s => s.vchost === vchost and s.id <> id).headOption.isDefined) 
              errors += "vCenter server is referenced by another NSX server"
            else PushQueues.enqueue(Authenticator.providerId, 
              CheckCertificate(nsxServers, host, p, Some(TestingCredentials(user, password)), Some(Other2(id, vchost))))
          }
          else errors += "vCenter server this NSX is referencing has not been registered"
        case None => errors += "Port must be numeric"
      }
      // With no errors the dialog closes and the list reloads; otherwise the form stays open with
      // the errors.
      if (errors.isEmpty) 
        unblockAndRun(reloadNsxServers) else showErrors
    }
    hostUserPassControls &
    "#port" #> SHtml.text(port, port = _) &
    "#vchost" #> SHtml.text(vchost, vchost = _) &
    closeButtons(() => acceptAndSave)
  }
}
