/*
 * Defines message types for several kinds of managed server, each built from the schema value of
 * the matching kind by its companion's apply. Every case class extends ServerT, so callers can
 * hold any of them under one type and match on the concrete class. Each conversion copies fields
 * one for one, except VcacServerT, which sets its port to a constant instead of reading one from
 * the source. Credentials, including the password, are carried in every converted value.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.schema._

abstract class ServerT {
  /**
   * Because this concrete toString is inherited, the case classes below do not generate their own,
   * so printing any subclass shows just its name, such as "VcServerT", and no field values, not
   * even the password.
   */
  override def toString(): String = this.getClass.getSimpleName
}

/**
 * The sso field stays an Int and pscId an Option[Int], both copied unchanged by the companion
 * apply below.
 */
case class VcServerT(
  id: Int,
  instanceUuid: String,
  fullName: String,
  version: String,
  host: String,
  port: Int,
  userName: String,
  password: String,
  sso: Int,
  pscId: Option[Int]
) extends ServerT

object VcServerT {
  def apply(s: VcServer): VcServerT =
    new VcServerT(
      s.id,
      s.instanceUuid,
      s.fullName,
      s.version,
      s.host,
      s.port,
      s.userName,
      s.password,
      s.sso,
      s.pscId
    )
}

case class DesktoneServerT(
  id: Int,
  host: String,
  userName: String,
  password: String
) extends ServerT

object DesktoneServerT {
  def apply(s: DesktoneServer): DesktoneServerT =
    new DesktoneServerT(
      s.id,
      s.host,
      s.userName,
      s.password
    )
}

case class NsxServerT(
  id: Int,
  host: String,
  port: Int,
  userName: String,
  password: String,
  vchost: String
) extends ServerT

object NsxServerT {
  def apply(s: NsxServer): NsxServerT =
    new NsxServerT(
      s.id,
      s.host,
      s.port,
      s.userName,
      s.password,
      s.vchost
    )
}

case class VcacServerT(
  id: Int,
  host: String,
  port: Int,
  userName: String,
  password: String,
  cafeHost: String,
  solutionUser: String
) extends ServerT

object VcacServerT {
  // the port is always the fixed HTTPS port 443
  def apply(s: VcacServer): VcacServerT =
    new VcacServerT(
      s.id,
      s.host,
      443,
      s.userName,
      s.password,
      s.cafeHost,
      s.solutionUser
    )
}

case class VcavServerT(
  id: Int,
  host: String,
  port: Int,
  userName: String,
  password: String
) extends ServerT

object VcavServerT {
  def apply(s: VcavServer): VcavServerT =
    new VcavServerT(
      s.id,
      s.host,
      s.port,
      s.userName,
      s.password
    )
}

case class VcdServerT(
  id: Int,
  version: String,
  serialNumber: String,
  host: String,
  port: Int,
  userName: String,
  password: String
) extends ServerT

object VcdServerT {
  def apply(s: VcdServer): VcdServerT =
    new VcdServerT(
      s.id,
      s.version,
      s.serialNumber,
      s.host,
      s.port,
      s.userName,
      s.password
    )
}

case class VcopsServerT(
  id: Int,
  host: String,
  version: String,
  userName: String,
  password: String
) extends ServerT

object VcopsServerT {
  def apply(s: VcopsServer): VcopsServerT =
    new VcopsServerT(
      s.id,
      s.host,
      s.version,
      s.userName,
      s.password
    )
}
