/*
 * Indexes managed-object properties by name and reads them back as typed Options, casting each
 * stored value to the type the caller asks for. A separate check tells whether a host or virtual
 * machine reports a connected state.
 */
package com.vmware.cloud.usgmtr.collect.vc

import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.collect.mngobj.{HostProps, VmProps}
import com.vmware.vim25.{ArrayOfCustomFieldValue => ArrCFEnvBase, ArrayOfVirtualDevice => ArrVirtDevBase, CustomFieldStringValue => CFStrBase, _}

// Property reader from a Iterable[MoProperty]
case class PropRdr(props: Iterable[MoProperty]) {
  /**
   * If two properties share a name, toMap keeps the last one.
   */
  val propsMap: Map[String, MoProperty] = props.map(p => (p.name, p)).toMap

  /**
   * A missing key gives None, and a present key with no value falls back to fallback. The generic
   * cast is unchecked under erasure, so a wrong type only shows where the value is used.
   */
  def p[A](k: String, fallback: Option[A] = None): Option[A] = propsMap.get(k) flatMap { _.opValue.orElse(fallback) map { _.asInstanceOf[A] } }

  // shorthand typed accessors
  @inline def apply[A](k: String, fallback: Option[A] = None): Option[A] = p[A](k, fallback)
  @inline def ps(k: String): Option[String] = p[String](k)
  @inline def psm(k: String): Option[MoRef] = p[MoRef](k)
  @inline def pss(k: String): Option[Seq[MoRef]] = p[Seq[MoRef]](k)
  @inline def pcf(k: String): Option[ArrCFEnvBase] = p[ArrCFEnvBase](k)
  @inline def pcfs(k: String): Option[CFStrBase] = p[CFStrBase](k)
  @inline def pvd(k: String): Option[ArrVirtDevBase] = p[ArrVirtDevBase](k)
  @inline def pl(k: String): Option[Long] = p[Long](k)
  // moId of a MoRef-valued property
  @inline def moId(k: String): Option[String] = p[MoRef](k).map(_.moId)

  /**
   * Any other type name, or a missing state property (through exists), gives false.
   */
  def hasConnectedProp(csType: String): Boolean = csType match {
    case "HostSystem" => p[HostSystemConnectionState](HostProps.ConnectionState).exists(_ == HostSystemConnectionState.CONNECTED)
    case "VirtualMachine" => p[VirtualMachineConnectionState](VmProps.ConnectionState).exists(_ == VirtualMachineConnectionState.CONNECTED)
    case _ => false
  }
}
