package com.vmware.cloud.usgmtr.model

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.collect.State
import com.vmware.cloud.usgmtr.collect.nsx.NsxFeatureManager
import com.vmware.cloud.usgmtr.commons.{Loggable, ServerType, TimeUtil}
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.schema.UmSchema._
import org.joda.time.DateTime
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.Table
import org.squeryl.dsl.ast.LogicalBoolean

/**
 * The servers of the other products, saved once the collector has tested their credentials
 * (CredentialsOk) or through the API, and what their collectors report.
 * A save updates the entry of the given id, or else of the same host, or adds one; it activates the
 * entry, stores the password encrypted and tells the collector (ServersChangeEvent).
 */
object GeneralSaver extends Loggable {
  /** The entry a credential test is for (0: a new one), carried as CheckCertificate's other. */
  case class Other(id: Int)
  /** The same for an NSX Manager, with the host of its vCenter Server. */
  case class Other2(id: Int, vchost: String)
  /** The same for a Horizon DaaS server, with its number of session models. */
  class OtherDaaS(val id: Int, val sessionModels: Int)

  def saveVcd(host: String, port: Int, version: String, creds: TestingCredentials, id: Int, serverType: ServerType.Value): VcdServer =
    save(vcdServers, id)(s => s.host === host and s.port === port) { opOld =>
      VcdServer(opOld.map(_.id).getOrElse(0), version, opOld.map(_.serialNumber).getOrElse(""), host, port, creds.userName, creds.password)
    }(s => VcdServerT(s.decrypted))

  def saveNsx(host: String, port: Int, vcHost: String, creds: TestingCredentials, id: Int, serverType: ServerType.Value): NsxServer =
    save(nsxServers, id)(_.host === host) { opOld =>
      NsxServer(opOld.map(_.id).getOrElse(0), true, host, port, creds.userName, creds.password, vcHost, TimeUtil.tsNow)
    }(s => NsxServerT(s.decrypted))

  def saveVra(id: Int, host: String, userName: String, password: String, cafeHost: String, solutionUser: String,
              serverType: ServerType.Value): VcacServer =
    save(vcacServers, id)(_.host === host) { opOld =>
      VcacServer(opOld.map(_.id).getOrElse(0), true, host, userName, password, cafeHost, solutionUser,
        opOld.map(_.licenseNameId).getOrElse(vcacLicenseNameId("")), TimeUtil.tsNow)
    }(s => VcacServerT(s.decrypted))

  def saveVcav(host: String, port: Int, version: String, creds: TestingCredentials, id: Int): VcavServer =
    save(vcavServers, id)(s => s.host === host and s.port === port) { opOld =>
      VcavServer(opOld.map(_.id).getOrElse(0), true, host, port, creds.userName, creds.password, version, TimeUtil.tsNow)
    }(s => VcavServerT(s.decrypted))

  def saveDaas(host: String, creds: TestingCredentials, id: Int, sessionModels: Int): DesktoneServer =
    save(desktoneServers, id)(_.host === host) { opOld =>
      DesktoneServer(opOld.map(_.id).getOrElse(0), host, creds.userName, creds.password, sessionModels)
    }(s => DesktoneServerT(s.decrypted))

  /** Saves the server whose credentials the collector found good; its id, None if the message names no entry. */
  def credentialsOk(c: CredentialsOk): Option[Int] = {
    val creds = c.opCreds.getOrElse(TestingCredentials("", ""))
    val version = c.serverObservedData.collect { case ObservedVersion(v) => v }.getOrElse("")
    val saved = (c.serverType, c.other) match {
      case (ServerType.nsxServers, Some(Other2(id, vchost))) => Some(saveNsx(c.host, c.port, vchost, creds, id, c.serverType))
      case (ServerType.nsxServers, Some(s: NsxServer)) => Some(saveNsx(c.host, c.port, s.vchost, creds, s.id, c.serverType))
      case (ServerType.vcdServers, Some(Other(id))) => Some(saveVcd(c.host, c.port, version, creds, id, c.serverType))
      case (ServerType.vcavServers, Some(Other(id))) => Some(saveVcav(c.host, c.port, version, creds, id))
      case (ServerType.vcacServers, Some(i: VraCertOtherInfo)) =>
        val solutionUser = c.serverObservedData.collect { case s: VraSolutionInfo => s.solutionUser }.getOrElse("")
        Some(saveVra(i.vraServerId, c.host, creds.userName, creds.password, i.cafeHost, solutionUser, c.serverType))
      case (ServerType.horizonDaasServers, Some(o: OtherDaaS)) => Some(saveDaas(c.host, creds, o.id, o.sessionModels))
      case (serverType, other) =>
        logWarn(s"Credentials of ${c.host} found good, but there is nothing to save for $serverType $other")
        None
    }
    saved.map(_.id)
  }

  private def save[S <: KeyedServer[S]](table: Table[S], id: Int)(sameHost: S => LogicalBoolean)(make: Option[S] => S)
                                       (toT: S => ServerT): S = inTransaction {
    val opOld = (if (id > 0) table.lookup(id) else None) orElse table.where(sameHost).headOption
    val saved = make(opOld).encryptAndSave()
    PushQueues.enqueue(State.providerId, ServersChangeEvent(Seq(toT(saved))))
    saved
  }

  private def vcacLicenseNameId(name: String): Int =
    vcacLicenseNames.where(_.name === name).headOption.getOrElse(vcacLicenseNames.insert(VcacLicenseName(0, name))).id

  // --- what the collectors report

  /** The month's highest desktop and session quotas of a Horizon DaaS server, in all and per tenant (SaveDaas). */
  def saveDaas(m: SaveDaas, now: DateTime): Unit = inTransaction {
    if (desktoneServers.lookup(m.serverId).isDefined) {
      val (year, month) = (now.getYear, now.getMonthOfYear)
      val rows = desktoneMonths.where(d => d.desktoneServerId === m.serverId and d.year === year and d.month === month).toList
      val usages = (None, m.quotas.desktop, m.quotas.session) +:
        m.quotas.tenantUsages.toSeq.map(t => (Some(t.name), t.desktop, t.session))
      for ((tenant, desktop, session) <- usages) rows.find(_.tenant == tenant) match {
        case None => desktoneMonths.insert(DesktoneMonth(0, m.serverId, year, month, tenant, desktop, session))
        case Some(r) if desktop > r.desktopQuota || session > r.sessionQuota =>
          desktoneMonths.update(r.copy(desktopQuota = desktop max r.desktopQuota, sessionQuota = session max r.sessionQuota))
        case _ =>
      }
    }
  }

  /** The month's highest number of managed VMs of a vRealize Automation server, and its license edition (SaveVcac). */
  def saveVcac(m: SaveVcac, now: DateTime): Unit = inTransaction {
    if (vcacServers.lookup(m.serverId).isDefined) {
      val licenseNameId = vcacLicenseNameId(m.licenseEd)
      update(vcacServers)(s => where(s.id === m.serverId and s.licenseNameId <> licenseNameId) set (s.licenseNameId := licenseNameId))
      val (year, month) = (now.getYear, now.getMonthOfYear)
      vcacMonths.where(v => v.vcacServerId === m.serverId and v.year === year and v.month === month).headOption match {
        case None => vcacMonths.insert(VcacMonth(0, m.serverId, year, month, m.count))
        case Some(r) if m.count > r.maxValue => vcacMonths.update(r.copy(maxValue = m.count))
        case _ =>
      }
    }
  }

  /** The VMs Site Recovery Manager protects this month, by BIOS uuid (SaveSrm). */
  def saveSrm(m: SaveSrm, now: DateTime): Unit = inTransaction {
    val (year, month) = (now.getYear, now.getMonthOfYear)
    val known = protectedUuidMonths.where(p => p.year === year and p.month === month).map(_.biosUuid).toSet
    for (n <- m.nameAndUuids.groupBy(_.biosUuid).values.map(_.head) if !known(n.biosUuid))
      protectedUuidMonths.insert(ProtectedUuidMonth(n.biosUuid, n.name, year, month))
  }

  /** The NSX license each VM of the NSX Manager's vCenter Server uses now (SaveNsx), from the topology the collector built. */
  def saveNsx(m: SaveNsx, now: Timestamp): Unit = inTransaction {
    setNsxLicenses(m.vc.id, now)(vm => NsxFeatureManager.getLicenseForVM(vm.moId, m.vc.id).getOrElse(0))
  }

  /** The vCenter Servers without an NSX Manager collected this time use no NSX license (CleanNsxState). */
  def cleanNsxState(m: CleanNsxState, now: Timestamp): Unit = inTransaction {
    for (vcId <- from(vcServers)(vc => select(vc.id)).toList if !m.vcIdsWithProcessedNSX(vcId)) setNsxLicenses(vcId, now)(_ => 0)
  }

  /** Stops metering an NSX Manager (StopMeterNSX): it is deactivated and its vCenter Server's VMs use no NSX license. */
  def stopMeterNsx(m: StopMeterNSX, now: Timestamp): Unit = inTransaction {
    update(nsxServers)(s => where(s.id === m.nsx.id) set (s.active := false))
    PushQueues.enqueue(State.providerId, ServersChangeEvent(Seq(m.nsx), delete = true))
    for (vc <- vcServers.where(_.host === m.nsx.vchost).toList) setNsxLicenses(vc.id, now)(_ => 0)
  }

  private def setNsxLicenses(vcServerId: Int, now: Timestamp)(license: Vm => Int): Unit = {
    val licenses = ChangeSetProcessor.meteredVms(vcServerId).map(vm => vm -> license(vm))
    for ((vm, l) <- licenses if vm.nsxUsageLicense != l) vms.update(vm.copy(nsxUsageLicense = l))
    val byId = licenses.map { case (vm, l) => vm.id -> l }.toMap
    ChangeSetProcessor.changeVmHistories(byId.keys, now)(vh => vh.copy(nsxUsageLicense = byId(vh.vmId)))
  }
}
