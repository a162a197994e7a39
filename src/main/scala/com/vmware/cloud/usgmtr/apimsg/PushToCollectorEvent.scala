/*
 * Defines the messages pushed to the collector: every object and case class here extends
 * PushToCollectorEvent, and those that also mix in PassToCollectorSaver form a tagged subset a
 * receiver can match on that trait.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.commons.ServerType

import java.security.cert.X509Certificate

/**
 * A plain, non-sealed class, so matches over these events get no exhaustiveness check and subtypes
 * may be declared elsewhere.
 */
class PushToCollectorEvent

case object ResyncAllVcenterServers extends PushToCollectorEvent

case class SetConfiguration(configurationReply: ConfigurationReply) extends PushToCollectorEvent

case class MonitorServerEvent(server: VcServerT) extends PushToCollectorEvent

case class UnmonitorServerEvent(server: VcServerT) extends PushToCollectorEvent

/**
 * delete defaults to false, so a deletion must be requested explicitly.
 */
case class ServersChangeEvent(servers: Iterable[ServerT], delete: Boolean = false) extends PushToCollectorEvent

case class NsxCred(userName: String, password: String)

case class CheckCertificate(serverType: ServerType.Value, host: String, port: Int, opCreds: Option[TestingCredentials], other: Option[Any]) extends PushToCollectorEvent with PassToCollectorSaver

case class CheckVcopsCreds(server: VcopsServerT) extends PushToCollectorEvent with PassToCollectorSaver

case class CheckVropsCreds(server: VcopsServerT, port: Int) extends PushToCollectorEvent with PassToCollectorSaver

case class SaveCertificate(serverType: ServerType.Value, host: String, port: Int, opCreds: Option[TestingCredentials], cert: X509Certificate, other: Option[Any]) extends PushToCollectorEvent with PassToCollectorSaver {
  /**
   * Prints only the host, keeping the certificate and credentials out of the string form.
   */
  override def toString() = s"SaveCertificate($host)"
}

case class SetCollectionMinuteAfterHourEvent(collectionMinutesAfterHour: Int) extends PushToCollectorEvent

case class SrmVcPairChangeEvent(vcServerId: Int, opPeerVcHostname: Option[String]) extends PushToCollectorEvent

case class StartSaveVcEvent(host: String, port: Int, userName: String, password: String, meter: Boolean, opNsxCred: Option[NsxCred], opSelectedSrmPeerVcId: Option[Int], externalPSC: Boolean, pscHost: String, pscPort: Int) extends PushToCollectorEvent with PassToCollectorSaver {
  /**
   * Likewise prints only the host, keeping userName and password out of the string form.
   */
  override def toString() = s"StartSaveVcEvent($host)"
}

case class StartSpecialCollectionEvent(save: Boolean) extends PushToCollectorEvent

/**
 * A memberless marker; because it extends PushToCollectorEvent, only those events can mix it in.
 */
trait PassToCollectorSaver extends PushToCollectorEvent
