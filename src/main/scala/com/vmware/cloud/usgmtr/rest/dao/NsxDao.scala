package com.vmware.cloud.usgmtr.rest.dao

import com.vmware.cloud.usgmtr.apimsg.{CheckCertificate, TestingCredentials}
import com.vmware.cloud.usgmtr.auth.CredentialsValidator
import com.vmware.cloud.usgmtr.commons.ServerType
import com.vmware.cloud.usgmtr.model.{NsxDeleter, GeneralSaver}
import com.vmware.cloud.usgmtr.rest.entities.{NewNsxServer, NsxServer}
import com.vmware.cloud.usgmtr.rest.{BadRequestResponse, PushQueues}
import com.vmware.cloud.usgmtr.schema.UmSchema
import com.vmware.cloud.usgmtr.snippet.Authenticator
import net.liftweb.http._
import org.squeryl.PrimitiveTypeMode._

import scala.xml.Node

object NsxDao {

  def get() : LiftResponse = {

    XmlResponse(<nsxServers>{ UmSchema.nsxServers.where(_.active === true) map(s => sToXml(s)) }</nsxServers>)
  }

  def get(id: Int): LiftResponse = {

    UmSchema.nsxServers.where(_.id === id)
                                              .headOption
                                              .map(nsxServer => XmlResponse(<nsxServers>{ sToXml(nsxServer) }</nsxServers>))
                                              .getOrElse(NotFoundResponse(s"NSX Server with id=${id} cannot be found."))
  }

  def addOrUpdate(xml: Node, id: Option[Int]) : LiftResponse = {
    import com.vmware.cloud.usgmtr.rest.entities._

    val nsx = scalaxb.fromXML[NewNsxServer](xml)

    val nsxId = id.getOrElse(0)

    val host = nsx.host
    // fall back to the default HTTPS port when none is given
    val port = if (nsx.port.toInt != 0) nsx.port.toInt else 443
    val userName = nsx.userName
    val password = nsx.password
    val vcHost = nsx.vchost

    if (nsxId != 0) { //If this is an update then return 404 if NSX specified cannot be found
      if (!doesNsxExist(nsxId)) {
        return NotFoundResponse(s"NSX Server with id=${nsxId} cannot be found.")
      }
    }

    if (!areFieldsSet(host, port, userName, password, vcHost)) {
      return new BadRequestResponse("All fields are required")
    }

    if (!isVcRegistered(vcHost)) {
      return new BadRequestResponse("vCenter server this NSX is referencing has not been registered")
    }

    if (isVcReferencedByOtherNsx(nsxId, vcHost)) {
      return new BadRequestResponse("vCenter server is referenced by another NSX server")
    }

    processNsxRequest(nsxId, host, port, userName, password, vcHost)
  }

  def delete(id: Int) : LiftResponse with HeaderDefaults = {

    val option = UmSchema.nsxServers.where(s => s.id === id and s.active === true)
                                                                .headOption
    option match {
      case None =>
        NotFoundResponse(s"No active NSX Server with id=${id} can be found.")
      case Some(_) =>
        val server = UmSchema.nsxServers.where(_.id === id).headOption.get.decrypted
        NsxDeleter.delete(server)
        new NoContentResponse()
    }
  }

  private def areFieldsSet(host: String, port: Int, userName : String, password : String, vcHost : String) : Boolean = {

    if (Seq(host, port.toString, userName, password, vcHost).exists(_.isEmpty)) {
      return false
    }

    return true
  }

  private def isVcRegistered(vcHost: String) : Boolean = {

    val vcOption = UmSchema.vcServers.where(s => s.host === vcHost)
        .headOption

    vcOption.isDefined
  }

  private def isVcReferencedByOtherNsx(nsxId: Int, vcHost: String) : Boolean = {

    val nsxOption = UmSchema.nsxServers.where(s => s.vchost === vcHost and s.id <> nsxId)
        .headOption

    nsxOption.isDefined
  }

  private def processNsxRequest(nsxId: Int, host: String, port : Int, userName: String, password: String, vcHost: String) : LiftResponse = {

    CredentialsValidator.loginNsx(host, port, userName, password) match {
      case Left(msg) => {
        return new BadRequestResponse(msg)
      }
      case Right(_) =>
      // continue processing
    }

    //save without performing validation
    val savedNsx = GeneralSaver.saveNsx(host, port, vcHost, TestingCredentials(userName, password), nsxId, ServerType.nsxServers)

    //do the validation and update in a separate queue
    PushQueues.enqueue(Authenticator.providerId, CheckCertificate(ServerType.nsxServers, host, port, Some(TestingCredentials(userName, password)), Some(savedNsx)))

    val isUpdating = nsxId != 0

    if (isUpdating) {
      new NoContentResponse()
    } else {
      XmlResponse(sToXml(savedNsx), 201)
    }
  }

  private def doesNsxExist(id: Int) : Boolean = {
    UmSchema.nsxServers.where(s => s.id === id)
        .headOption
        .isDefined
  }

  private def sToXml(s: com.vmware.cloud.usgmtr.schema.NsxServer) : Node = {
    import com.vmware.cloud.usgmtr.rest.entities._

    val e = new NsxServer(s.id, s.active, s.host, s.port, s.userName, "", s.vchost)

    scalaxb.toXML[NsxServer](e, None, Some("nsxServer"), defaultScope).head
  }
}
