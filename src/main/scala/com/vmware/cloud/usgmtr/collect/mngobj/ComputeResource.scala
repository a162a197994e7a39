/*
 * Turns a managed object reference and its fetched properties into a ComputeResource record.
 * PropertiesGetter reads the properties listed on the companion by position, so p(0) to p(4)
 * follow that list, and isCluster comes from the reference type.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

import scala.collection.JavaConversions._

import com.vmware.vim25.{ArrayOfCustomFieldValue, CustomFieldStringValue}
import com.vmware.vim25.ManagedObjectReference

import com.vmware.cloud.usgmtr.collect.vc.PropertiesGetter
import com.vmware.cloud.usgmtr.collect.vc.PropertiesRetriever.Properties

case class ComputeResource(moId: String, name: String, parentMoId: String, hostMoIds: Seq[String], isCluster: Boolean, datastores: Seq[String], customValue: String) extends Obj with Parented
/**
 * Reordering these names means reordering the p(n) indexes in apply to match.
 */
object ComputeResource extends ManagedObject("name", "parent", "host", "datastore", "customValue") {
  /**
   * Custom string values are joined with commas, so "a" and "b" give "a,b"; custom values of other
   * kinds are dropped.
   */
  def apply(moref: ManagedObjectReference, props: Properties): ComputeResource = {
    val p = new PropertiesGetter(props, propertyNames)
    
    // Without any custom field values a placeholder is stored instead
    if (p(4).opPropertyVal.get.asInstanceOf[ArrayOfCustomFieldValue].getCustomFieldValue().isEmpty()) new ComputeResource(moref.getValue, p(0).v[String], p(1).vMo, p(2).refs.map(_.getValue),
        moref.getType == "ClusterComputeResource", p(3).refs.map(_.getValue), "NoCustomValueReturned")
    else new ComputeResource(moref.getValue, p(0).v[String], p(1).vMo, p(2).refs.map(_.getValue),
        moref.getType == "ClusterComputeResource", p(3).refs.map(_.getValue),
        p(4).v[ArrayOfCustomFieldValue].getCustomFieldValue.collect { case s: CustomFieldStringValue => s.getValue }.mkString(","))
  }
}
