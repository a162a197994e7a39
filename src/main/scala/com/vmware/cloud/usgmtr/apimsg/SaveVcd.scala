package com.vmware.cloud.usgmtr.apimsg

///////////////////////////////////////////////////////////////////////////////////
// Messages sent to Data Save Actor for persistence
///////////////////////////////////////////////////////////////////////////////////

/**
 * Save VCD license info
 *
 * @param serverId Server ID
 * @param serialNumber VCD serial number
 * @param vcdVdcInfos organization and VDC information
 * @param vcdReachable whether vCD was reachable for license info
 * @param vcNames vCenters attached to vCD
 */
case class SaveVcd(serverId: Int,
                   serialNumber: String,
                   vcdVdcInfos: Iterable[VcdVdcInfo],
                   vcdReachable: Boolean,
                   vcNames: Iterable[String]) extends ApiMessage
