package com.vmware.cloud.usgmtr.rest.dao

import com.vmware.cloud.usgmtr.apimsg.TestingCredentials
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.collect.vcd.Vcd
import com.vmware.cloud.usgmtr.commons.{Products, ServerType, Loggable}
import com.vmware.cloud.usgmtr.model.GeneralSaver
import com.vmware.cloud.usgmtr.rest.entities.NewVcdServer
import com.vmware.cloud.usgmtr.rest.{PushQueues, BadRequestResponse, ApiParts}
import com.vmware.cloud.usgmtr.schema.{VcdServer, UmSchema}
import com.vmware.cloud.usgmtr.snippet.Authenticator
import org.squeryl.PrimitiveTypeMode._
import com.vmware.cloud.usgmtr.rest.entities.{VcdServer => VcdServerXml}
import scalaz.Scalaz._
import net.liftweb.http._
import scala.xml.Node

object VcdDao extends Loggable {

  def get(id: Int): LiftResponse =
    UmSchema.vcdServers.lookup(id).map(s => XmlResponse(sToXml(s))) getOrElse NotFoundResponse()

  def get: LiftResponse = {
    val allVcdServers = UmSchema.vcdServers.toSeq
    val activeVcdBox = S.param("active")
    if (activeVcdBox.isDefined) {
      val activeValue = activeVcdBox openOr "unknown"
      getServersXmlResponseWithQuery(activeValue, allVcdServers)
    } else {
      XmlResponse(<vcdServers>{allVcdServers.map(sToXml)}</vcdServers>)
    }
  }

  private def getServersXmlResponseWithQuery(activeParamValue: String, allVcdServers: Seq[VcdServer]): LiftResponse = {
      if (activeParamValue.toLowerCase() == "true") {
        getAllServers(true, allVcdServers)
      } else {
        if (activeParamValue.toLowerCase() == "false") {
          getAllServers(false, allVcdServers)
        } else {
          new BadRequestResponse("Incorrect query parameter value.")
        }
      }
  }

  private def getAllServers(active: Boolean, allVcdServers: Seq[VcdServer]): XmlResponse =
    XmlResponse(<vcdServers>{if (active)
        allVcdServers.filter(vcd => vcd.active).map(sToXml)
      else
        allVcdServers.filter(vcd => !vcd.active).map(sToXml)}</vcdServers>)

  def add(xml: Node): LiftResponse = {
    import ApiParts.{Products, VcdServers}

    try {
      val doc = scalaxb.fromXML[NewVcdServer](xml)
      val portNum = doc.port.map(_.toInt) getOrElse 443
      val hostNameOpt = doc.hostname
      if (hostNameOpt.isEmpty) {
        BadRequestResponse("Property \"hostname\" must be provided")
      } else {
        val hostName = hostNameOpt.get
        CertUtil.checkCert(hostName, portNum) match {
          case Left(error) => logWarn(error); BadRequestResponse(error)
          case Right(opCert) => {
            opCert.foreach(CertUtil.saveCert(_, hostName))
            Vcd.getAuthToken(hostName, portNum, doc.username, doc.password) match {
              case Left(error) => logWarn(error); ForbiddenResponse(error)
              case Right(authToken) => {
                Vcd.cellVersion(hostName, portNum, authToken) match {
                  case Left(error) => logWarn(error); ForbiddenResponse(error)
                  case Right(version) => {
                    UmSchema.vcdServers.where(_.host === hostName).headOption map (existingVcdServer =>
                      ForbiddenResponse("vCloud Director Server " + existingVcdServer.host +
                        (existingVcdServer.active ? " already present" | " was used before and deleted"))
                      ) getOrElse {
                      val server = GeneralSaver.saveVcd(hostName, portNum, version, TestingCredentials(doc.username, doc.password), 0, ServerType.vcdServers)
                        PushQueues.enqueue(
                        Authenticator.providerId,
                        com.vmware.cloud.usgmtr.apimsg.CheckCertificate(
                          ServerType.vcdServers, hostName, portNum, Some(TestingCredentials(doc.username, doc.password)), Some(GeneralSaver.Other(0))
                        )
                      )

                      new XmlResponse(
                        sToXml(server).head,
                        201,
                        "text/xml; charset=utf-8",
                        Nil,
                        List("Location" -> s"/api/$Products/$VcdServers/${server.id}")
                      )
                    }

                  }
                }
              }
            }
          }
        }

      }
    } catch {
      case e: scalaxb.ParserFailure => {
        BadRequestResponse(e.getMessage)
      }
    }
  }

  def delete(vcdServerId: Int) =
    UmSchema.vcdServers
      .where(vcd => vcd.id === vcdServerId and vcd.active === true).headOption match {
      case None =>
        new NotFoundResponse("No active VCD with given ID")
      case Some(existingVcdServer) => {
        UmSchema.vcdServers.where(vcd => vcd.id === vcdServerId).headOption foreach (_.activate(false))
        val verb = "deactivated"
        logInfo(s"VCD with ID $vcdServerId is $verb")

        new NoContentResponse()
      }
    }

  def change(vcdServerId: Int, xml: Node): LiftResponse = {
    try {
      val doc = scalaxb.fromXML[NewVcdServer](xml)

      val hostNameOpt = doc.hostname
      if (hostNameOpt.isDefined) {
        BadRequestResponse("Change of hostname is not allowed.")
      } else {
        val portNum = doc.port.map(_.toInt) getOrElse 443

        UmSchema.vcdServers.where(vcdServer => vcdServer.id === vcdServerId).headOption.map(vcdServer => {
          val server = VcdServer(0, "", "", vcdServer.host, portNum, doc.username, doc.password)

          Vcd.getAuthToken(vcdServer.host, portNum, doc.username, doc.password)  match {
            case Right(authToken) => {
              Vcd.cellVersion(server.host, server.port, authToken) match {
                case Right(version) => {
                  vcdServer.copy(
                    active = true,
                    version = version,
                    port = portNum,
                    userName = doc.username,
                    password = doc.password
                  ).encryptAndSave()
                  new NoContentResponse()
                }
                case Left(msg) => ForbiddenResponse(msg)
              }
            }
            case Left(msg) => ForbiddenResponse(msg)
          }
        }) | NotFoundResponse(s"VCD Server with ID $vcdServerId not found")
      }
    } catch {
      case e: scalaxb.ParserFailure => {
        BadRequestResponse(e.getMessage)
      }
    }
  }

  private def sToXml(s: VcdServer): Node = {
    val e = VcdServerXml(s.id, s.host, s.port, s.userName, s.active, s.version)
    scalaxb.toXML(e, None, Some("vcdServer"), com.vmware.cloud.usgmtr.rest.entities.defaultScope).head
  }

  private def port(i: Option[BigInt]): Int = i.map(_.toInt) | 443
}
