package com.vmware.cloud.usgmtr.rest.dao

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.model.DesktoneDeleter
import com.vmware.cloud.usgmtr.rest.BadRequestResponse
import com.vmware.cloud.usgmtr.schema.{DesktoneServer => dbDesktoneServer, UmSchema}
import com.vmware.cloud.usgmtr.rest.entities.{DesktoneServer, NewDesktoneServer}
import net.liftweb.http.{LiftResponse, NotFoundResponse, NoContentResponse, S, XmlResponse}
import org.squeryl.PrimitiveTypeMode._
import scalaxb.ParserFailure

import scala.xml.Node

object DesktoneSrvDao extends  Loggable {

  /**
   * @success(code = 201)
   * @failure(code = 400, condition = "Bad API request")
   */
  def add(xml: Node) = {
    try {
      val doc = scalaxb.fromXML[NewDesktoneServer](xml)

      UmSchema.desktoneServers.where(_.host === doc.hostname).headOption.map(
      desctoneServer => {
        BadRequestResponse(s"Horizon DaaS ${desctoneServer.host} " +
          ( if (desctoneServer.active)
              " already present and active"
            else " was used before and deleted. Use PUT call for reactivating it"))
      }).getOrElse {
        val desktoneServer: dbDesktoneServer = dbDesktoneServer(0, doc.hostname, doc.username,
                                        doc.password, doc.sessionModels.toInt)
        val savedDesktone = desktoneServer.encryptAndSave()
        XmlResponse(sToXml(savedDesktone), 201)
      }
    } catch {
      case e: ParserFailure =>
        val msg = e.getMessage
        logWarn("Bad API request. " + msg, e)
        BadRequestResponse(msg)
    }
  }

  /**
   * @success(code = 204)
   * @failure(code = 400, condition = "Bad API request")
   */
  def change(id: Int, xml: Node) = {
    try {
      val doc = scalaxb.fromXML[NewDesktoneServer](xml)
      if( UmSchema.desktoneServers.where( _.host === doc.hostname)
        .where( _.id === id)
        .headOption.nonEmpty)  {
        activateOrUpdate(id, doc)
      } else {
        BadRequestResponse(s"DaaS server ${doc.hostname} with id ${id} does not exist. " +
          "Please use API to add it or specify correct host name with id.")
      }
    } catch {
      case e: ParserFailure =>
        BadRequestResponse( e.getMessage)
    }
  }

  private def activateOrUpdate(id: Int, doc: NewDesktoneServer): LiftResponse = {
    // Check all inactive DesktoneServers for existing duplicate
    val servers = UmSchema.desktoneServers.toSeq.map(_.decrypted)
    val(activeServers , inactiveServers) = servers.partition(_.active)
    val inactiveDups = inactiveServers.filter( existingDS =>
      existingDS.host == doc.hostname )

    if (inactiveDups.nonEmpty) {
      // Reactivate found server.
      inactiveDups.headOption.map { inactiveDup =>
        logInfo(s"Found ${inactiveDups.size} inactive Horizon DaaS Servers matching ${doc.hostname}")
        // Update password and reactivate.
        inactiveDup.updatePasswordInDatabase(doc.password)
        inactiveDup.activate()
      }
    }
    else { // Update existing DesktoneServer.
      val activesrv = activeServers.filter( existingSrv =>
        existingSrv.host == doc.hostname)
      logInfo(s"Found ${activesrv.size} active Horizon DaaS Servers matching ${doc.hostname}")

      val existingDtS = servers.find( _.id == id).head

      // Update credentials and session models of the stored server.
      existingDtS.copy(userName = doc.username, password = doc.password,
                                        sessionModels = doc.sessionModels.toInt).encryptAndSave()
    }
    NoContentResponse()
  }

  /**
   * @success(code = 200)
   */
  def get() = {
    val allDesktoneServers = UmSchema.desktoneServers.toSeq

    val activeDesktoneBox = S.param("active")
    if( activeDesktoneBox.isDefined) {
      val activeValue = activeDesktoneBox.openOr("unknown")
      getServersXmlResponseWithQuery(activeValue, allDesktoneServers)
    } else {
      XmlResponse(<horizonDaas>{allDesktoneServers.map(desctoneServer => sToXml(desctoneServer))}</horizonDaas>)
    }
  }

  private def getServersXmlResponseWithQuery(activeParamValue: String, allServers: Seq[dbDesktoneServer]): LiftResponse = {
    if (activeParamValue.toLowerCase == "true") {
      getAllServers( true, allServers)
    } else if (activeParamValue.toLowerCase == "false") {
      getAllServers(false, allServers)
    } else {
      BadRequestResponse("Incorrect query parameter value.")
    }
  }

  private def getAllServers(active: Boolean, allServers: Seq[dbDesktoneServer]): XmlResponse = {
    XmlResponse(
      <horizonDaas>{
        if (active)
          allServers.filter(server => server.active == true).map(desctoneServer => sToXml(desctoneServer))
        else allServers.filter(server => !server.active).map(desctoneServer => sToXml(desctoneServer))
        }
      </horizonDaas>)
  }

  /**
   * @success(code = 200)
   */
  def get(vid: Int) = {
    UmSchema.desktoneServers.where(_.id === vid).headOption.map(dtSrv => {
      XmlResponse(<horizonDaaS>{sToXml(dtSrv)}</horizonDaaS>)
    } ).getOrElse(NotFoundResponse("Horizon DaaS Server not found"))
  }

  /**
   * @success(code = 204)
   */
  def delete(id: Int) = {

    UmSchema.desktoneServers.where(_.id === id).headOption.map(dtSrv => {
      DesktoneDeleter.delete(dtSrv)
      NoContentResponse()
    }).getOrElse(BadRequestResponse(s"No Horizon DaaS Server present with id: ${id}"))
  }

  private def sToXml(s: dbDesktoneServer): Node = {
    import scalaxb._
    import com.vmware.cloud.usgmtr.rest.entities.defaultScope
    val e = new DesktoneServer(s.id, s.host, s.userName, s.sessionModels, s.active)
    toXML[DesktoneServer](obj = e, namespace = None, elementLabel = Some("DesktoneServer"), scope = defaultScope).head
  }
}
