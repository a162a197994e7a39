/*
 * Turns a folder id and its fetched name and parent properties into a Folder record. Values are
 * read by their index in the companion's property list.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

import com.vmware.cloud.usgmtr.collect.vc.PropertiesGetter
import com.vmware.cloud.usgmtr.collect.vc.PropertiesRetriever.Properties
import com.vmware.cloud.usgmtr.commons.Loggable

object Folder extends ManagedObject("name", "parent") with Loggable {
  def apply(moId: String, props: Properties): Folder = {
    // A missing name property is only logged, and construction carries on regardless.
    if (props.propertiesMap.get("name") == None) {
      logError(s"Folder ${moId} has no parent")
    }

    val p = new PropertiesGetter(props, propertyNames)
    Folder(
      moId,
      p(0).v[String],
      p(1).vMo
    )
  }
}

case class Folder(moId: String, name: String, parentMoId: String) extends Obj with Parented
