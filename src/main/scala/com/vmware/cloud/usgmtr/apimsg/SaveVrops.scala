package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.model.VcMo

/**
 * Save vROps license info: VM count
 *
 * @param vrOpsId Server ID
 * @param licenseName vROps license name
 * @param vcMos vCenter Managed Objects for VM
 * @param vcCount optionally number of VMs per vCenter
 */
case class SaveVrops(vrOpsId: Int, licenseName: String,
                     vcMos: Iterable[VcMo], vcCount: Option[Map[String, Int]] = None) extends ApiMessage
