package com.vmware.cloud.usgmtr.snippet

import bootstrap.liftweb.UmActors
import com.vmware.cloud.usgmtr.MainMsgCollector
import com.vmware.cloud.usgmtr.apimsg.{MonitorServerEvent, ResyncAllVcenterServers, VcServerT}
import com.vmware.cloud.usgmtr.commons.{Loggable, ServerType, UmMessageType}
import com.vmware.cloud.usgmtr.model.{VcDeleter, VcenterSaver}
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.schema.{UmSchema, VcServer}
import net.liftweb.http.SHtml
import net.liftweb.http.js.JsCmds.Noop
import net.liftweb.util.Helpers._
import net.liftweb.util.CssSel
import org.squeryl.PrimitiveTypeMode._
import scalaz.Scalaz._

import scala.xml.{Elem, Text}

class ManageVcServers extends ManageServers[VcServer]
    with ServerWithoutCert with DynControl with Loggable {

  override def hostCssSelValue(server: VcServer): Elem = {
    <span title={"Instance UUID: " + server.instanceUuid}>{server.host}</span>
  }

  def serversList: CssSel = {

    // Row bindings for one vCenter server, including the host name of its SRM peer
    def cssSelWithSrm(vcServer: VcServer, srmPeer: String): CssSel = {
      "#row [id]" #> s"${ServerType.vcServers}-${vcServer.id}" &
      "#version" #> Text(vcServer.version) &
      "#port" #> Text(vcServer.port.toString) &
      "#externalPSC" #> (if (vcServer.pscId == None) "" else "\u2714") &
      "#meter" #> (if (vcServer.meter) "\u2714" else "") &
      "#srmPeer" #> Text(srmPeer) &
      cssSel(vcServer)
    }

    "#row"  #> {
      val vcServers = filteredSorted(UmSchema.vcServers)
      val vcServersById = vcServers.map(s => s.id -> s).toMap
      val id2sById1 = UmSchema.srmVcPairs.map(p => p.vcServerId1 -> p.vcServerId2).toMap

      for {
        server <- vcServers
      } yield {

        val opSrmPeer =
          id2sById1.get(server.id)
          .flatMap(peerId => vcServersById.get(peerId).map(_.host))

        cssSelWithSrm(server.decrypted, ~opSrmPeer)
      }
    }
  }

  def addButton: CssSel = addServer("_vcServer")

  def resyncButton: Elem =
    SHtml.ajaxButton("Synchronize All vCenter Inventories", () => {
      PushQueues.enqueue(Authenticator.providerId, ResyncAllVcenterServers)
      MainMsgCollector.add("Synchronization requested", UmMessageType.Info, MainMsgCollector.TypicalExpiresSecs)
      Noop
    }
  )

  def acceptCertsButton: Elem = certsButton("Accept All", VcenterSaver.Messages.AcceptAllCerts)
  def discardCertsButton: Elem = certsButton("Discard All", VcenterSaver.Messages.DiscardAllCerts)

  private def certsButton(text: String, msg: AnyRef): Elem = {
    SHtml.ajaxButton(Text(text), () => {
      UmActors.vcenterSaver ! msg
      Noop
    })
  }

  override protected def setCommon(s: VcServer): Unit = {
    port = s.port.toString
    super.setCommon(s)
  }

  override protected def isActive(server: VcServer): Boolean = server.active

  // The row holds the decrypted server; the deleter takes it as it is stored.
  override protected def deleteServer(server: VcServer): Unit = VcDeleter.delete(server.encrypted)

  override protected def undeleteServer(server: VcServer): Unit = {

    if (server.meter) {
      PushQueues.enqueue(Authenticator.providerId, MonitorServerEvent(VcServerT(server)))
    }

    super.undeleteServer(server)
    logInfo("undeleteServer finished")
  }
}
