/*
 * Immutable ApiMessage holding licenses for vcServerId, plus a Boolean updateHosts flag.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.collect.AnyLicense

case class SaveLicenses(vcServerId: Int, licenses: Seq[AnyLicense], updateHosts: Boolean) extends ApiMessage
