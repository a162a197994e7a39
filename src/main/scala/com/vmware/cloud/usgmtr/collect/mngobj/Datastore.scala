/*
 * Builds a Datastore record from a managed object reference and its fetched properties. The
 * companion names the five properties to fetch, and apply reads them back by position.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

import com.vmware.cloud.usgmtr.collect.vc.PropertiesGetter
import com.vmware.cloud.usgmtr.collect.vc.PropertiesRetriever.Properties
import com.vmware.vim25.ManagedObjectReference

object Datastore extends ManagedObject("name", "parent", "summary.type", "summary.capacity", "summary.freeSpace") {
  def apply(moref: ManagedObjectReference, props: Properties): Datastore = {
    // p(0) to p(4) follow the constructor's name order, so reordering either side shifts every
    // field.
    val p = new PropertiesGetter(props, propertyNames)
    Datastore(
      moref.getValue,
      p(0).v[String],
      p(1).vMo,
      p(2).v[String],
      p(3).v[Long],
      p(4).v[Long]
    )
  }
}

case class Datastore(moId: String, name: String, parentMoId: String, `type`: String, totalCapacity: Long, freeCapacity: Long) extends Obj with Parented
