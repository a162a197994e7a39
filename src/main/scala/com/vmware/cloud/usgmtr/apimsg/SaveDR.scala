/*
 * Immutable ApiMessage carrying a server id and the VcdDRInfo records to save.
 */
package com.vmware.cloud.usgmtr.apimsg

case class SaveDR(serverId: Int, vcdDRInfos: Iterable[VcdDRInfo]) extends ApiMessage
