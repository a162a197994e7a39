/*
 * Defines the shared Obj shape and builds VirtualApp records from fetched properties.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

import com.vmware.cloud.usgmtr.collect.vc.PropertiesGetter
import com.vmware.cloud.usgmtr.collect.vc.PropertiesRetriever.Properties

trait Obj {
  val moId: String
  val name: String
  val parentMoId: String
}

object VirtualApp extends ManagedObject("name", "parent", "parentFolder", "parentVApp") {
  def apply(moId: String, props: Properties): VirtualApp = {
    // p(0) to p(3) follow the four names listed above. The parent is required through vMo, while
    // the folder and vApp parents are optional through ovMo.
    val p = new PropertiesGetter(props, propertyNames)
    VirtualApp(
      moId,
      p(0).v[String],
      p(1).vMo,
      p(2).ovMo,
      p(3).ovMo
    )
  }
}

case class VirtualApp(moId: String, name: String, parentMoId: String, opParentFolderMoId: Option[String], opParentVappMoId: Option[String]) extends Obj with Parented with FolderParented
