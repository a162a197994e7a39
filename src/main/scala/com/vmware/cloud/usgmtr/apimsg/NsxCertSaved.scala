/*
 * Immutable value bundling two host strings, an NsxCred and an ExtensionInfo; unlike its
 * neighbours it extends no trait.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.collect.vc.ExtensionInfo

case class NsxCertSaved(vcHost: String, nsxHost: String, nsxCred: NsxCred, ext: ExtensionInfo)
