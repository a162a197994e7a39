/*
 * Models ESX host data read from vCenter as property paths, with two record shapes: a flat
 * HostSystem and HostSystem40, which keeps the full vim25 hardware and about objects. Each
 * companion passes its list of property paths to ManagedObject. HostSystem40.apply turns a fetched
 * property map into a record by position in that list, and HostProps holds the shared path
 * strings.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

import com.vmware.cloud.usgmtr.collect.vc.PropertiesGetter
import com.vmware.cloud.usgmtr.collect.vc.PropertiesRetriever.Properties
import com.vmware.vim25.{AboutInfo, ManagedObjectReference, HostHardwareInfo}

case class HostHardwareInfoSubset(
  memorySize: Long,
  uuid: String
)
case class HostSystem(
  moId: String,
  name: String,
  hardware: Option[HostHardwareInfoSubset],
  parentMoId: String,
  version: String,
  fullName: String
) extends Obj with Parented {
}
/**
 * Requests runtime state paths (connection, maintenance, power) that no HostSystem field holds.
 */
object HostSystem extends ManagedObject(
  HostProps.Name,
  HostProps.MemorySize,
  HostProps.Uuid,
  HostProps.Parent,
  HostProps.FullName,
  HostProps.Version,
  HostProps.ConnectionState,
  HostProps.InMaintenanceMode,
  HostProps.PowerState
) {
}

trait CommonProps {
  val Name = "name"
  val Parent = "parent"
}

case class HostSystem40(
  moId: String,
  dnsName: String,
  hardware: Option[HostHardwareInfo],
  parent: ManagedObjectReference,
  aboutInfo: AboutInfo
) extends Obj with Parented {
  /**
   * Exposes the parent reference's value as a plain id string.
   */
  val parentMoId = parent.getValue
  val name = dnsName
}

object HostSystem40 extends ManagedObject(
  "name",
  "hardware",
  "parent",
  "summary.config.product"
) {
  /**
   * Index i of the getter reads the i-th path given to ManagedObject, so reordering either list
   * mismatches fields; hardware is the only value read as optional.
   */
  def apply(moId: String, props: Properties): HostSystem40 = {
    val p = new PropertiesGetter(props, propertyNames)
    HostSystem40(
      moId,
      p(0).v,
      p(1).ov,
      p(2).v,
      p(3).v
    )
  }
}

object HostProps extends CommonProps {
  val MemorySize = "hardware.memorySize"
  val Uuid = "hardware.systemInfo.uuid"
  val FullName = "summary.config.product.fullName"
  val Version = "summary.config.product.version"
  val ConnectionState = "summary.runtime.connectionState"
  val InMaintenanceMode = "summary.runtime.inMaintenanceMode"
  val PowerState = "summary.runtime.powerState"
}
