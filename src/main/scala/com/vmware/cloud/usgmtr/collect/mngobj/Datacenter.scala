/*
 * Builds a Datacenter record from a managed object id and its fetched properties, read by position
 * through PropertiesGetter.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

import com.vmware.cloud.usgmtr.collect.vc.PropertiesGetter
import com.vmware.cloud.usgmtr.collect.vc.PropertiesRetriever.Properties

case class Datacenter(moId: String, name: String, parentMoId: String, hostFolderMoId: String, vmFolderMoId: String, datastoreFolderMoId: String) extends Obj with Parented
object Datacenter extends ManagedObject("name", "parent", "hostFolder", "vmFolder", "datastoreFolder") {
  def apply(moId: String, props: Properties): Datacenter = {
    val p = new PropertiesGetter(props, propertyNames)
    // The indexes follow the name order given to ManagedObject, and the parent and all three
    // folders are read with vMo.
    new Datacenter(moId, p(0).v[String], p(1).vMo, p(2).vMo, p(3).vMo, p(4).vMo)
  }
}
