/*
 * Connects to a vCenter server, logs its name, then inside a login session maps each VM's managed
 * object id to its name and UUID.
 */
package com.vmware.cloud.usgmtr.collect.srm

import com.vmware.cloud.usgmtr.apimsg.VcServerT
import com.vmware.cloud.usgmtr.commons.Loggable

object Vc extends Loggable {

  def nameAndUuidByMoId(vcServer: VcServerT): Map[String, NameAndUuid] = {

    val vCenterCollector = VCenterSrmCollector(vcServer)
    val about = vCenterCollector.about
    logInfo(s"Connected to ${about.getFullName} at ${vcServer.host}")
    vCenterCollector.withLogin {
      val vmInfo = vCenterCollector.collectShortVmInfo
      // VMs with no UUID are dropped, and toMap keeps the last entry for a repeated moId.
      vmInfo.flatMap(v => v.opUuid.map {uuid => v.moId -> NameAndUuid(v.vmName, uuid)}).toMap
    }
  }
}
