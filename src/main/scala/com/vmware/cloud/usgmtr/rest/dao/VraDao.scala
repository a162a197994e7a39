package com.vmware.cloud.usgmtr.rest.dao

import com.vmware.cloud.usgmtr.apimsg.{CheckCertificate, TestingCredentials}
import com.vmware.cloud.usgmtr.commons.ServerType
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.model.{GeneralSaver, VcacDeleter}
import com.vmware.cloud.usgmtr.rest.entities._
import com.vmware.cloud.usgmtr.rest.{BadRequestResponse, PushQueues}
import com.vmware.cloud.usgmtr.schema.UmSchema.vcacServers
import com.vmware.cloud.usgmtr.snippet.Authenticator.providerId
import net.liftweb.http._

import scala.xml.Node

object VraDao extends Loggable {
  import org.squeryl.PrimitiveTypeMode._

  def get(): XmlResponse = {
    val allActiveVraServers = vcacServers.where(s => s.active === true)
    XmlResponse(<vraServers>{allActiveVraServers.map(s => sToXml(s))}</vraServers>)
  }

  def get(id: Int): LiftResponse{def toResponse: InMemoryResponse} = {
    val allActiveVraServers = vcacServers.where(s => s.id === id)
    allActiveVraServers.headOption.map{
      vraServer => XmlResponse(<vraServers>{sToXml(vraServer)}</vraServers>)
    }.getOrElse(NotFoundResponse(s"vRA Server with id=$id cannot be found."))
  }

  def addOrUpdate(xml: Node, id: Option[Int]): LiftResponse{def toResponse: InMemoryResponse} = {
    import scalaxb._

    val vra = fromXML[NewVraServer](xml)

    val vraId = id.getOrElse(0)
    val hostname = vra.hostname
    val username = vra.username
    val password = vra.password

    val hostRegisteredAlreadyInactiveVraOpt = vcacServers.where(s => s.host === hostname and s.id <> vraId).headOption.map(!_.active)

    if (hostRegisteredAlreadyInactiveVraOpt.exists(inactive => !inactive)) {
      BadRequestResponse(s"Server already exists with host: $hostname")
    }
    else if (Seq(hostname, username, password).exists(_.isEmpty)) {
      BadRequestResponse("All fields are required")
    }
    else {
      val savedVra = GeneralSaver.saveVra(vraId, hostname, username, password, vra.cafeHost, vra.solutionUser, ServerType.vcacServers)

      PushQueues.enqueue(providerId, CheckCertificate(ServerType.vcacServers, hostname, 443, Some(TestingCredentials(username, password)), Some(savedVra)))

      if (vraId == 0) {
        XmlResponse(sToXml(savedVra), 201)
      } else {
        NoContentResponse()
      }
    }
  }

  def delete(id: Int) = {
    //Check if ID is valid and record with ID is linked to active=true
    val s = vcacServers.where(s => s.id === id and s.active === true).headOption

    s match {
      case Some(_) => {

        //Decrypt vRA password in the object from the DB
        val server = vcacServers.where(s => s.id === id).headOption.get.decrypted

        VcacDeleter.delete(server)

        NoContentResponse()
      }
      case None => NotFoundResponse(s"No active vRA Server with id=$id can be found.")
    }
  }

  private def sToXml(s: com.vmware.cloud.usgmtr.schema.VcacServer): Node = {
    import scalaxb._
    val e = VraServer(s.id, s.active, s.host, s.userName, s.password, s.cafeHost, s.solutionUser, s.licenseNameId)
    toXML[VraServer](e, None, Some("vraServer"), defaultScope).head
  }
}
