package com.vmware.cloud.usgmtr.rest.dao

import org.squeryl.PrimitiveTypeMode._
import org.squeryl.Table
import scala.xml._
import net.liftweb.http._
import scalaxb.ParserFailure
import scalaz.Scalaz.{ToBooleanOpsFromBoolean, ToOptionOpsFromOption}

import com.vmware.cloud.usgmtr.rest.entities._
import com.vmware.cloud.usgmtr.collect.vc.LoginTester
import com.vmware.cloud.usgmtr.apimsg.{MonitorServerEvent, VcServerT}
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.model.{VcDeleter, VcOpsServer, VcServer => VcServerModel, VcenterSaver}
import com.vmware.cloud.usgmtr.rest.{PushQueues, BadRequestResponse}
import com.vmware.cloud.usgmtr.schema.{PscServer, UmSchema, VcServer}
import com.vmware.cloud.usgmtr.snippet.Authenticator

object VcDao extends Loggable {

  import com.vmware.cloud.usgmtr.rest.entities.{VcServer => XmlVcServer}

  def add(xml: Node): LiftResponse = {
    try {
      val doc: NewVcServer = scalaxb.fromXML[NewVcServer](xml)
      val port = doc.port.map(_.toInt) | 443
      val hostNameOpt = doc.hostname
      if (hostNameOpt.isEmpty)
        return BadRequestResponse("Property \"hostname\" must be provided.")
      val hostName: String = doc.hostname.get
      val docSso = doc.sso.getOrElse(1)
      CertUtil.checkCert(hostName, port) match {
        case Left(error) =>
          return ForbiddenResponse(error)
        case Right(opCert) =>
          opCert.foreach(CertUtil.saveCert(_, hostName))
      }
      val testRes: LoginTester.Results = LoginTester.test(hostName, port, doc.username, doc.password) match {
        case Left(message) =>
          return BadRequestResponse(message)
        case Right(testRes) =>
          testRes
      }

      UmSchema.vcServers.where(_.host === hostName).headOption.map { vcServer =>
        BadRequestResponse("vCenter Server host " + vcServer.host + " with instance id " + vcServer.instanceUuid +
          (vcServer.active ? " is already present and active."
          | " was used before and deleted. Use PUT method for re-activating it."))

      }.getOrElse {
        var savedPsc: Option[PscServer] = None
        var savedVc: VcServer = VcServer()
        transaction {
          var pscId:Option[Int] = None
          if (docSso == 2) {
            // If SSO = '2', pscHost and pscPort need to be defined.
            if (doc.pscHost.isEmpty || doc.pscPort.isEmpty) {
              return BadRequestResponse("When you specify \"sso = 2\", you should " +
                " define also \"pscHost\" and \"pscPort\"")
            }
            val pscPortBigInt = optionBigIntToOptionInt(doc.pscPort)
            savedPsc = Some(VcenterSaver.addOrUpdatePsc(hostName, doc.pscHost.get, pscPortBigInt.get))
            pscId = Option(savedPsc.get.id)
          }

          val vcServer = VcServer(0, testRes.instanceUuid, testRes.fullName,
              testRes.version, hostName, port, doc.username, doc.password, 0, meter(doc.meter), docSso,
              pscId)
          savedVc = vcServer.encryptAndSave()
          VcOpsServer.saveForVc(savedVc.id, testRes.opVcopsExtensionInfo)
          VcServerModel.changeSrmVcpairs(savedVc.id, srmVcPeerId(doc.srmVcPeer))
          PushQueues.enqueue(Authenticator.providerId, MonitorServerEvent(VcServerT(vcServer.copy(id = savedVc.id))))
        }
        XmlResponse(sToXml(s = savedVc, pscServer = savedPsc), code = 201)
      }
    } catch {
      case e: ParserFailure =>
        val msg = e.getMessage
        logWarn("Bad API request:  " + msg, e)
        BadRequestResponse(msg)
    }
  }

  def change(id: Int, xml: Node): LiftResponse = {
    val allServers: Table[VcServer] = UmSchema.vcServers
    val existingServerOpt = allServers.where(_.id === id).headOption
    if (existingServerOpt.isEmpty) {
      val errMsg = s"No vCenter Server present with id $id."
      logError(errMsg)
      return BadRequestResponse(errMsg)
    }
    val existingServer: VcServer = existingServerOpt.get
    try {
    val doc: NewVcServer = scalaxb.fromXML[NewVcServer](xml)
    if (doc.hostname.isDefined) {
      return BadRequestResponse("Change of hostname is not allowed.")
    }
    val port = doc.port.map(_.toInt).getOrElse(443)
    val hostName = existingServer.host

    val testRes: LoginTester.Results = LoginTester.test(hostName, port, doc.username, doc.password) match {
      case Left(message) => return BadRequestResponse(message)
      case Right(testRes) => testRes
    }
    activateOrUpdate(allServers.toSeq, existingServer, doc, testRes)

    } catch {
      case e: ParserFailure =>
        logError(e.getMessage, e)
        return BadRequestResponse(e.getMessage)
      case e: Exception =>
        logError(e.getMessage, e)
        return BadRequestResponse("Error occurred wile executing the request.")
    }

  }

  private def srmVcPeerId(opHostnameOrBlank: Option[String]):Option[Int] = {
    def o(s:String) = {
      if (s.isEmpty) None else Some(s)
    }
    opHostnameOrBlank.flatMap  { hostnameOrBlank =>
      o(hostnameOrBlank).flatMap  { hostname =>
        UmSchema.vcServers.where(h => h.host === hostname and h.active === true).headOption.map (_.id)
      }
    }
  }

  private def activateOrUpdate(allServers: Seq[VcServer], existingServer: VcServer, doc: NewVcServer,
                       testRes: LoginTester.Results): LiftResponse = {
    val hostName = existingServer.host
    val docSso = doc.sso.getOrElse(1)
    val duplicateServers: Seq[VcServer] = allServers.filter { s: VcServer =>
      s.host == existingServer.host && s.instanceUuid == testRes.instanceUuid
    }
    if (existingServer.active) {
      val activeServersCount = duplicateServers.count(_.active)
      logInfo(s"Found $activeServersCount active vCenter Servers matching ${existingServer.host} ${testRes.instanceUuid}")
      // Update psc identity if changed
      val newPscId = VcenterSaver.updatePscHostIfValid(hostName, docSso, doc.pscHost, doc.pscPort)
      // The decrypted copy is stored encrypted again by encryptAndSave.
      val existingDecryptedServer = existingServer.decrypted
      VcServerModel.logChangeWarnings(existingDecryptedServer, testRes.instanceUuid, testRes.fullName)
      val updated = existingDecryptedServer.copy(instanceUuid = testRes.instanceUuid,
        fullName = testRes.fullName, version = testRes.version, userName = doc.username, password = doc.password,
        sso = docSso, pscId = newPscId, port = doc.port.map(_.toInt).getOrElse(existingDecryptedServer.port))
      updated.encryptAndSave
      // The collector and the server's monitor take the saved credentials.
      PushQueues.enqueue(Authenticator.providerId, MonitorServerEvent(VcServerT(updated)))
    } else {
      val inActiveServersCount = duplicateServers.count(!_.active)
      logInfo(s"Found $inActiveServersCount inactive vCenter Servers matching ${existingServer.host} ${testRes.instanceUuid}")
      existingServer.updatePasswordInDatabase(doc.password)
      existingServer.activate()

      existingServer.updatePsc(docSso,
        VcenterSaver.updatePscHostIfValid(hostName, docSso, doc.pscHost, doc.pscPort))
      // Queue a monitor event for the reactivated server.
      PushQueues.enqueue(Authenticator.providerId, MonitorServerEvent(VcServerT(existingServer.decrypted)))
      VcOpsServer.saveForVc(existingServer.id, testRes.opVcopsExtensionInfo)
    }
    NoContentResponse()
  }

  def get: XmlResponse =
    XmlResponse(<vcServers>{ UmSchema.vcServers.where(_.active === true).map (t => sToXml(t, pscServer = None))}</vcServers>)

  def get(vid: Int) = {
    UmSchema.vcServers.where(_.id === vid).headOption.map { vcServer =>
      XmlResponse(<vcServers>{sToXml(vcServer, pscServer = None) }</vcServers>)
    }.getOrElse(NotFoundResponse("vCenter Server not found"))
  }

  def delete(id: Int) = {
    UmSchema.vcServers.where(_.id === id).headOption.map { server =>
      VcDeleter.delete(server)
      NoContentResponse()
    }.getOrElse {
      BadRequestResponse(s"No vCenter Server present with id $id.")
    }
  }

  private def sToXml(s: VcServer, pscServer: Option[PscServer]): Node = {
    val opPairHost : Option[String] =
    from(UmSchema.srmVcPairs, UmSchema.vcServers) ((p, vc) =>
      where (p.vcServerId1 === s.id and p.vcServerId2 === vc.id) select (vc.host)
    ).toList.headOption

    val pscId = optionIntToOptionBigInt(s.pscId)
    var pscHost : Option[String] = None
    var pscPort : Option[BigInt] = None
    if (pscId.isDefined) {
      // The PSC is looked up in the database; a passed-in pscServer takes precedence.
      var psc = PscServer.getPsc(pscId.get.toInt).get
      if (pscServer.isDefined) {
        psc = pscServer.get
      }
      pscHost = Some(psc.host)
      pscPort = optionIntToOptionBigInt(Some(psc.port))
    }

    val e = XmlVcServer(s.id, s.host, s.port, s.userName, s.instanceUuid , s.fullName, s.active, s.version,
      s.meter, monitor = true, srmVcPeer = opPairHost, sso = s.sso,
      pscId, pscHost, pscPort)
    scalaxb.toXML[XmlVcServer](obj = e, namespace = None, elementLabel = Some("vcServer"), scope = defaultScope).head
  }

  def meter(m: Option[Boolean]): Boolean = {
    m | true
  }
  def monitor(m: Option[Boolean]): Boolean = {
    m | false
  }

  def optionBigIntToOptionInt(optionBigInt: Option[BigInt]): Option[Int] = {
    var optionInt: Option[Int] = None
    if (optionBigInt.isDefined) {
      val bigInt = optionBigInt.get
      optionInt = Some(bigInt.toInt)
    }
    optionInt
  }

  def optionIntToOptionBigInt(optionInt: Option[Int]): Option[BigInt] = {
    var optionBigInt: Option[BigInt] = None
    if (optionInt.isDefined) {
      val intString = optionInt.get.toString
      val bigInt = BigInt(intString)
      optionBigInt = Some(bigInt)
    }
    optionBigInt
  }

}
