/*
 * Immutable case-class records for the usage meter REST entities: servers, rules, customers,
 * providers, proxies and auto-reporting sets, plus two label-based enumerations. Many come in
 * pairs, an id-less form holding what a caller submits, often including a password, and a stored
 * form adding an id and fields such as active and version. ObjectType and ValueType map between
 * objects and display labels through fromString and toString, which use identical strings so a
 * value survives a round trip.
 */
package com.vmware.cloud.usgmtr.rest.entities

import scala.xml.NamespaceBinding

// scalastyle:off

case class AddressGroupSequence(country: String, postalCode: String)

/**
 * lastSent defaults to None, so a set built without it carries no send time; ReportSetReport and
 * ReportSetLicenseSet are plain Int sequences.
 */
case class AutoReportingSet(name: String, reportingDay: Int, to: String, from: String,
                            lastSent: Option[Long] = None, ReportSetReport: Seq[Int], ReportSetLicenseSet: Seq[Int])

/**
 * Repeats every AutoReportingSet field plus id, so a field added to one class must be added to the
 * other by hand.
 */
case class AutoReportingSetWithId(id: Int, name: String, reportingDay: Int, to: String, from: String,
                                  lastSent: Option[Long] = None, ReportSetReport: Seq[Int], ReportSetLicenseSet: Seq[Int])

case class Customer(name: String, addressGroupSequence2: Option[AddressGroupSequence] = None)

case class DesktoneServer(id: BigInt, hostname: String, username: String, sessionModels: BigInt, active: Boolean)

case class EntityProvider(company: String, contact: String, phone: String, email: String,
                          partnerId: String, contractNum: String, siteId: String, portalUserName: String, portalPassword: String)

/**
 * Same fields as EntityProvider with an id in front; keep the two field lists in step.
 */
case class EntityProviderWithId(id: BigInt, company: String, contact: String, phone: String, email: String,
                                partnerId: String, contractNum: String, siteId: String, portalUserName: String, portalPassword: String)

case class NewDesktoneServer(hostname: String, username: String, password: String, sessionModels: BigInt)

case class NewNsxServer(host: String, port: BigInt, userName: String, password: String, vchost: String)

/**
 * Names the customer by customerName and the vCenter server by host or id, both optional, whereas
 * Rule holds numeric customerId and vcServerId.
 */
case class NewRule(vcServerHost: Option[String] = None, vcServerId: Option[BigInt] = None, customerName: String,
                   objectType: ObjectType, valueType: ValueType, value: Option[String] = None)

case class NewSshServer(uuid: String, hostname: String, username: String, password: String)

/**
 * Only username and password lack defaults, so callers usually pass the rest as named arguments
 * and leave unset ones None.
 */
case class NewVcServer(hostname: Option[String] = None, port: Option[BigInt] = None, username: String, password: String,
                       meter: Option[Boolean] = None, monitor: Option[Boolean] = None, srmVcPeer: Option[String] = None,
                       nsxUsername: Option[String] = None, nsxPassword: Option[String] = None, sso: Option[Int] = None,
                       pscHost: Option[String] = None, pscPort: Option[BigInt] = None)

case class NewVcdServer(hostname: Option[String] = None, port: Option[BigInt] = None, username: String, password: String)

case class NewVraServer(hostname: String, username: String, password: String, cafeHost: String, solutionUser: String,
                        cafePassword: String)

case class NsxServer(id: BigInt, active: Boolean, host: String, port: BigInt, userName: String, password: String, vchost: String)

case class Proxy(hostname: String, port: Option[Int] = None, isSSLEnabled: Option[Boolean] = None,
                 username: Option[String] = None, password: Option[String] = None)

/**
 * Stored rule: customerId is required, vcServerId stays optional as in NewRule.
 */
case class Rule(id: BigInt, vcServerId: Option[BigInt] = None, customerId: BigInt, objectType: ObjectType,
                valueType: ValueType, value: Option[String] = None)

case class SshServer(id: BigInt, uuid: String, hostname: String, username: String, active: Boolean, version: String, fingerprint: String)

case class VcOpsCredentials(username: String, password: String)

case class VcOpsServer(id: BigInt, hostname: String, username: String, active: Boolean, version: String)

/**
 * Here meter, monitor and sso are required, while NewVcServer takes them as Options defaulting to
 * None.
 */
case class VcServer(id: BigInt, hostname: String, port: BigInt, username: String, instanceUuid: String, fullname: String,
                    active: Boolean, version: String, meter: Boolean, monitor: Boolean, srmVcPeer: Option[String] = None,
                    sso: Int, pscId: Option[BigInt] = None, pscHost: Option[String] = None, pscPort: Option[BigInt] = None)

case class VcdServer(id: BigInt, hostname: String, port: BigInt, username: String, active: Boolean, version: String)

case class VraServer(id: BigInt, active: Boolean, hostname: String, username: String, password: String, cafeHost: String,
                     solutionUser: String, licenseNameId: Int)

/**
 * Each case object below must have a matching case in ObjectType.fromString, or its label cannot
 * be parsed back.
 */
trait ObjectType

object ObjectType {
  /**
   * Matches the exact, case-sensitive label, so "Data Center" yields DataCenter but "vm" or
   * "DataCenter" find no case and throw scala.MatchError.
   */
  def fromString(value: String, scope: NamespaceBinding): ObjectType = {
    value match {
      case "VM" => VM
      case "VM vCenter Server name" => VMvCenterServername
      case "VM DNS name" => VMDNSname
      case "IP V4 address" => IPV4address
      case "Folder" => Folder
      case "Resource Pool" => ResourcePool
      case "vApp" => VApp
      case "Host" => Host
      case "Cluster" => Cluster
      case "Data Center" => DataCenter
      case "vCenter Server" => VCenterServer
    }
  }
}

/**
 * Each toString returns the same label fromString expects; changing one without the other breaks
 * the round trip.
 */
case object VM extends ObjectType {
  override def toString(): String = "VM"
}

case object VMvCenterServername extends ObjectType {
  override def toString(): String = "VM vCenter Server name"
}

case object VMDNSname extends ObjectType {
  override def toString(): String = "VM DNS name"
}

case object IPV4address extends ObjectType {
  override def toString(): String = "IP V4 address"
}

case object Folder extends ObjectType {
  override def toString(): String = "Folder"
}

case object ResourcePool extends ObjectType {
  override def toString(): String = "Resource Pool"
}

case object VApp extends ObjectType {
  /**
   * Label starts lowercase, so fromString("vApp") works while "VApp" throws MatchError.
   */
  override def toString(): String = "vApp"
}

case object Host extends ObjectType {
  override def toString(): String = "Host"
}

case object Cluster extends ObjectType {
  override def toString(): String = "Cluster"
}

case object DataCenter extends ObjectType {
  override def toString(): String = "Data Center"
}

/**
 * "vCenter Server" differs from the "VM vCenter Server name" label only by prefix and suffix; both
 * are matched whole, never by substring.
 */
case object VCenterServer extends ObjectType {
  override def toString(): String = "vCenter Server"
}

/**
 * Like ObjectType, every case object below needs a matching case in ValueType.fromString.
 */
trait ValueType

object ValueType {
  /**
   * Exact label match, e.g. "IP V4 CIDR notation" gives IPV4CIDRnotation; any other string,
   * including one with different spacing, throws scala.MatchError.
   */
  def fromString(value: String, scope: NamespaceBinding): ValueType = {
    value match {
      case "Unique ID" => UniqueID
      case "Exact string" => Exactstring
      case "Substring" => Substring
      case "Regular expression" => Regularexpression
      case "IP V4 CIDR notation" => IPV4CIDRnotation
    }
  }
}

case object UniqueID extends ValueType {
  override def toString(): String = "Unique ID"
}

case object Exactstring extends ValueType {
  override def toString(): String = "Exact string"
}

case object Substring extends ValueType {
  override def toString(): String = "Substring"
}

case object Regularexpression extends ValueType {
  override def toString(): String = "Regular expression"
}

/**
 * Its label matches the string fromString accepts, so toString output parses back to this object.
 */
case object IPV4CIDRnotation extends ValueType {
  override def toString(): String = "IP V4 CIDR notation"
}
