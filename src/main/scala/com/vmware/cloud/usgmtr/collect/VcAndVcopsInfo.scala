/*
 * Two immutable records, visible only inside the collect package, each pair a vcServerId with
 * ExtensionInfo; the vcops one also holds an AnyLicense.
 */
package com.vmware.cloud.usgmtr.collect

import com.vmware.cloud.usgmtr.collect.vc.ExtensionInfo

private[collect] case class VcAndVcopsInfo(vcServerId: Int, vcopsLicense: AnyLicense, vcopsExtensionInfo: ExtensionInfo)

private[collect] case class VcAndVropsInfo(vcServerId: Int, vropsExtensionInfo: ExtensionInfo)
