package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.collect.vc.ExtensionInfo

/**
 * Save VCF Ops info associated to a VC
 *
 * @param vcServerId Server ID
 * @param opVcopsInfo Optionally VCF Ops Information
 */
case class SaveVcopsForVc(vcServerId: Int, opVcopsInfo: Option[ExtensionInfo]) extends ApiMessage
