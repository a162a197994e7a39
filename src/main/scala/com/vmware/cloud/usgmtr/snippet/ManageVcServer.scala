package com.vmware.cloud.usgmtr.snippet

import bootstrap.liftweb.UmActors
import com.vmware.cloud.usgmtr.RunState
import com.vmware.cloud.usgmtr.apimsg.StartSaveVcEvent
import com.vmware.cloud.usgmtr.model.VcenterSaver.Messages.StartSave
import com.vmware.cloud.usgmtr.schema._
import net.liftweb.common.{Empty, Full}
import net.liftweb.http.SHtml._
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JsCmds.Run
import net.liftweb.util.Helpers._
import org.squeryl.PrimitiveTypeMode._

import scala.xml.Text
import scalaz.Scalaz._

/**
  * Snippet class for managing vCenter servers.
  *
  * If no server is being edited (or the edited ID doesn't match a known
  * server), the host input field is made editable.
  */
class ManageVcServer
  extends ManageServer with ServerWithoutCert with Forms {

  var vcServer = VcServer()
  var portString = ""
  /**
    * Is the vCenter host editable? true if we're adding a vCenter (as opposed
    * to editing one)
    */
  var hostEditable = false

  var externalPSC = false
  
  var pscHost = ""

  var pscPortString = ""

  private var meter = true
  private var opSelectedSrmPeerVcId = none[Int]

  /**
    * Binds the server form: host, user name, password, port, PSC settings,
    * metering and SRM peer, filled from the server being edited if any.
    * @return the CSS selector transform for the form
    */
  def editServer = {
    // Start from an empty server on every bind; it is replaced only when the editing ID matches a
    // stored server, so an unknown ID behaves like adding.
    vcServer = VcServer()
    RunState.svOpEditingServerId.get.foreach { id =>
      UmSchema.vcServers.lookup(id).map(_.decrypted) foreach { s => vcServer = s }
    }

    if (vcServer.id == 0) { hostEditable = true }

    portString = vcServer.port.toString

    vcServer.pscId match {
      case None =>
        externalPSC = false
        pscHost = ""
        // This prefills the PSC port field, and the value is still sent with the save when
        // external PSC is off.
        pscPortString = "7444"
      case Some(pscId) =>
        externalPSC = true
        val pscHostObj = PscServer.getPsc(pscId).get
        pscHost = pscHostObj.host
        pscPortString = pscHostObj.port.toString
    }

    setMeterAndMonitor()

    def startSave = {
      errors.clear
      if (Seq(vcServer.host, vcServer.userName, vcServer.password).exists(_.isEmpty))
        errors += "Required fields are missing"
      else
        // A non-numeric port adds an error instead of sending StartSave.
        asInt(portString).toOption map { nPort =>
          asInt(pscPortString).toOption map { nPscPort =>
            UmActors.vcenterSaver ! StartSave(StartSaveVcEvent(vcServer.host, nPort,
              vcServer.userName, vcServer.password, meter, None, opSelectedSrmPeerVcId, externalPSC, pscHost, nPscPort))
          } getOrElse (errors += "PSC port must be numeric")
        } getOrElse (errors += "Port must be numeric")

      if (errors.nonEmpty) showErrors
      else
        unblockAndRun()
    }

    def srmPeerSelect = {
      val init = SrmVcPair.forId1(vcServer.id) map { p => Full(p.vcServerId2.toString) } getOrElse (Empty)
      // The option value "0" stands for no SRM peer and is mapped to None.
      val noneId = "0"
      // Only active servers are listed, and this server is left out by matching its host.
      val otherVcServers = UmSchema.vcServers.filter(s => s.active && s.host != vcServer.host)
        .map(s => s.id.toString -> s.host).toSeq
      net.liftweb.http.SHtml.select(Seq(noneId -> "None") ++ otherVcServers, init, selId => {
        opSelectedSrmPeerVcId = if (noneId == selId) None else Some(selId.toInt)
      })
    }

    hostUserPassControls &
    "#port" #> text(portString, portString = _) &
    "#externalPSC" #> ajaxCheckbox(externalPSC, pscHostControl(_)) &
    "#pscHost" #> text(pscHost, pscHost = _, "class" -> "wideField") &
    "#pscPort" #> text(pscPortString, pscPortString = _) &
    "#meter" #> meterCheckbox &
    "#srmPeer" #> srmPeerSelect &
    closeButtons(() => startSave)
  }

  /**
    * Sets "meter" to true, or to the value in the datastore if the current
    * vCenter server ID is not 0 (0 is for a server being added).
    */
  private def setMeterAndMonitor() {
    meter = true
    if (vcServer.id == 0) return
    UmSchema.vcServers.where(_.id === vcServer.id).headOption.foreach { s => meter = s.meter }
  }

  private def meterCheckbox = ajaxCheckbox(meter, meter = _)

  /**
   * When a password is stored, the field shows UnsetPassword instead of the stored value.
   */
  protected def hostUserPassControls = {
    "#host" #> hostControl &
    "#user" #> text(vcServer.userName, s => vcServer = vcServer.copy(userName = s.trim)) &
    "#password" #> password(if (vcServer.password.isEmpty) "" else UnsetPassword,
      ifPasswordSet(pw => vcServer = vcServer.copy(password = pw)))
  }

  /**
   * An existing server's host is shown as plain text, so it cannot be changed here.
   */
  protected def hostControl =
    if (hostEditable)
      text(vcServer.host, s => vcServer = vcServer.copy(host = s.trim), "class" -> "wideField")
    else
      Text(vcServer.host)

  private def pscHostControl(checkState: Boolean): JsCmd = {
    // Keeps the flag sent on save in step with the checkbox, then shows or hides the PSC fields in
    // the browser.
    externalPSC = checkState
    if (checkState) {
      Run("jQuery('.showOnVcNonEmbedded').show()")
    } else {
      Run("jQuery('.showOnVcNonEmbedded').hide()")
    }
  }

}
