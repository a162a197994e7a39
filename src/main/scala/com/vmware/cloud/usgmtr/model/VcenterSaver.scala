package com.vmware.cloud.usgmtr.model

import akka.actor.{Actor, ActorRef}
import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.collect.State
import com.vmware.cloud.usgmtr.comet.ManageCometDispatcher
import com.vmware.cloud.usgmtr.commons.{Loggable, ServerType, TimeUtil, UmMessageType}
import com.vmware.cloud.usgmtr.commons.umhealth.umHealthPing
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.schema.{PscServer, VcEnv, VcServer => VcServerRow, VcSrm}
import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.cloud.usgmtr.snippet.CertInput
import org.squeryl.PrimitiveTypeMode._

object VcenterSaver {
  object Messages {
    /** Saves a vCenter Server entry once the collector has checked its certificates and login. */
    case class StartSave(event: StartSaveVcEvent)
    /** The user accepts the certificates waiting on the Manage page. */
    case object AcceptAllCerts
    case object DiscardAllCerts
  }

  /** The vCenter Server's external Platform Services Controller, its present one changed or a new one added. */
  def addOrUpdatePsc(vcHost: String, pscHost: String, pscPort: Int): PscServer = inTransaction {
    val present = vcServers.where(_.host === vcHost).headOption.flatMap(_.pscId).flatMap(pscServers.lookup(_))
    PscServer.addOrUpdate(present.map(_.copy(host = pscHost, port = pscPort)).getOrElse(PscServer(0, pscHost, pscPort)))
  }

  /** The PSC id of an entry whose single sign-on is an external PSC (sso 2) given whole, else None. */
  def updatePscHostIfValid(vcHost: String, sso: Int, pscHost: Option[String], pscPort: Option[BigInt]): Option[Int] =
    for (host <- pscHost if sso == 2 && host.nonEmpty; port <- pscPort) yield addOrUpdatePsc(vcHost, host, port.toInt).id
}

/**
 * Saves the vCenter Server entries the user enters (Manage page), through the collector: StartSave
 * has it check the server's certificates and test the login; certificates it does not trust wait
 * on the page until the user accepts (the save goes on) or discards them; the login's result
 * (NotifyVcLoginTestResult) saves the entry and has the collector monitor it. The SRM servers found
 * in its extensions are recorded once their certificates are saved (NotifySrmCertSaved). Notices go
 * to internalApi.
 */
class VcenterSaver(internalApi: ActorRef) extends Actor with Loggable {
  import VcenterSaver.Messages._

  /** The saves under way, by vCenter Server host. */
  private var pendingSaves = Map[String, StartSaveVcEvent]()
  private var pendingCerts = Vector[CertInput]()

  def receive: Receive = {
    case StartSave(event) =>
      pendingSaves += event.host -> event
      PushQueues.enqueue(State.providerId, event)

    case c: CertificateToAccept =>
      addCerts(Seq(CertInput(c.providerId, c.serverType, c.host, c.port, c.opCreds, c.other, c.cert)))

    case c: CertificateListToAccept =>
      addCerts(c.hostPortCerts.map(h => CertInput(c.providerId, c.serverType, h.host, h.port, c.opCreds, c.other, h.cert)))

    case AcceptAllCerts =>
      for (c <- pendingCerts)
        PushQueues.enqueue(c.providerId, SaveCertificate(c.serverType, c.host, c.port, c.opCreds, c.certificate, c.other))
      // the saves that waited for a vCenter Server certificate go on
      for (host <- pendingCerts.filter(_.serverType == ServerType.vcServers).map(_.host).distinct; event <- pendingSaves.get(host))
        PushQueues.enqueue(State.providerId, event)
      setCerts(Vector())

    case DiscardAllCerts =>
      pendingSaves --= pendingCerts.filter(_.serverType == ServerType.vcServers).map(_.host)
      setCerts(Vector())

    case NotifyVcLoginTestResult(providerId, result) =>
      pendingSaves.get(result.host) match {
        case Some(event) =>
          pendingSaves -= result.host
          val saved = save(event, result.serverDetails)
          // once saved (committed), as the monitor saves what it finds under the entry's id
          val server = VcServerT(saved.decrypted)
          PushQueues.enqueue(State.providerId, if (event.meter) MonitorServerEvent(server) else UnmonitorServerEvent(server))
          ManageCometDispatcher ! ManageCometDispatcher.ReloadServers(ServerType.vcServers, Some(saved.id))
          internalApi ! Notice(providerId, s"vCenter Server ${event.host} was saved", UmMessageType.Info, Some(5))
        case None => logWarn(s"Login result for ${result.host}, which is not being saved")
      }

    case NotifySrmCertSaved(s) => saveSrm(s)

    case other: PassToVcSaver => logWarn(s"Unexpected message: $other")

    case ping: umHealthPing => sender ! ping.respondStr
  }

  private def addCerts(certs: Seq[CertInput]): Unit =
    setCerts(pendingCerts.filterNot(p => certs.exists(c => c.host == p.host && c.port == p.port)) ++ certs)

  private def setCerts(certs: Vector[CertInput]): Unit = {
    pendingCerts = certs
    ManageCometDispatcher ! ManageCometDispatcher.UpdateCerts(certs)
  }

  /** The entry of the host, added or updated and active. */
  private def save(e: StartSaveVcEvent, d: VcServerObservedDetails): VcServerRow = inTransaction {
    val opPscId = if (e.externalPSC) Some(VcenterSaver.addOrUpdatePsc(e.host, e.pscHost, e.pscPort).id) else None
    val sso = if (e.externalPSC) 2 else 1
    val present = vcServers.where(_.host === e.host).headOption
    present.foreach(p => VcServer.logChangeWarnings(p, d.instanceUuid, d.fullName))
    val saved = present.getOrElse(VcServerRow()).copy(meter = e.meter, active = true, instanceUuid = d.instanceUuid,
      fullName = d.fullName, version = d.version, host = e.host, port = e.port, userName = e.userName, password = e.password,
      changed = TimeUtil.tsNow, sso = sso, pscId = opPscId).encryptAndSave()
    VcServer.changeSrmVcpairs(saved.id, e.opSelectedSrmPeerVcId)
    vcEnvs.where(_.vcServerId === saved.id).headOption match {
      case Some(env) => if (env.envCode != d.env.id) vcEnvs.update(env.copy(envCode = d.env.id))
      case None => vcEnvs.insert(VcEnv(0, saved.id, d.env.id))
    }
    saved
  }

  /** The SRM servers of a vCenter Server (VcSrm), gathered until all its extensions have reported. */
  private def saveSrm(s: SrmCertSaved): Unit = inTransaction {
    vcServers.where(_.host === s.vcHost).headOption.foreach { vc =>
      val opPresent = VcSrm.forVc(vc.id)
      val hosts = opPresent match {
        case Some(present) if present.updating => present.srmHostnames.split(",").filter(_.nonEmpty).toSeq :+ s.srmHost
        case _ => Seq(s.srmHost)
      }
      val row = VcSrm(0, vc.id, hosts.distinct.mkString(","), hosts.distinct.size < s.numOfSrms)
      opPresent match {
        case Some(present) => vcSrms.update(row.copy(id = present.id))
        case None => vcSrms.insert(row)
      }
      s.opSelectedSrmPeerVcId.foreach(peer => VcServer.changeSrmVcpairs(vc.id, Some(peer)))
    }
  }
}
