package com.vmware.cloud.usgmtr.collect.mngobj

import com.vmware.cloud.usgmtr.collect.vc._
import com.vmware.vim25.ManagedObjectReference

/**
 * Managed resource pool data.
 */
case class ResourcePool(moId : String, name: String, isResourcePool : Boolean, parentMoId : String)
  extends Obj with Parented

object ResourcePool
  extends ManagedObject("name", "config.entity", "parent") {

  def apply(moId : String, props: PropertiesRetriever.Properties): ResourcePool = {
    val p = new PropertiesGetter(props, propertyNames)

    // Indices follow the property names passed to ManagedObject: 0 is name, 1 is config.entity, 2
    // is parent.
    val moref = p(1).v[ManagedObjectReference]
    val name = p(0).v[String]
    // The config entity's type tells a real resource pool apart from other kinds of pool
    val objType = moref.getType()
    val resourcePoolType = "ResourcePool"

    // The string match is exact, so any other entity type sets isResourcePool to false.
    ResourcePool(moId, name, objType == resourcePoolType, p(2).vMo)
  }
}
