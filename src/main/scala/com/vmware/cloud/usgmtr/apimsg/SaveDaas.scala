/*
 * Immutable ApiMessage pairing a server id with a single DaasUsage value.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.collect.desktone.DaasUsage

case class SaveDaas(serverId: Int, quotas: DaasUsage) extends ApiMessage
