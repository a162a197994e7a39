/*
 * Builds a light VM record from retrieved properties. Apply reads them by position against
 * propertyNames, taking the name as a plain String and the uuid as an Option.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

import com.vmware.cloud.usgmtr.collect.vc.PropertiesGetter
import com.vmware.cloud.usgmtr.collect.vc.PropertiesRetriever.Properties

case class ShortVirtualMachine(moId: String, vmName: String, opUuid: Option[String])

object ShortVirtualMachine extends ManagedObject(
	"name", "summary.config.uuid"
) {
	def apply(moId: String, props: Properties): ShortVirtualMachine = {
		val p = new PropertiesGetter(props, propertyNames)
		new ShortVirtualMachine(moId, p(0).v[String], p(1).ov[String])
	}
}
