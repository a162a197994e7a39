/*
 * Immutable ApiMessage carrying a sequence of NameAndUuid values and no server id.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.collect.srm.NameAndUuid

case class SaveSrm(nameAndUuids: Seq[NameAndUuid]) extends ApiMessage
