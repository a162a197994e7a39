/*
 * Groups a vCenter host, an SRM host, extension info, an optional selected peer vCenter id and an
 * SRM count.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.collect.vc.ExtensionInfo

case class SrmCertSaved(vcHost: String, srmHost: String, opSelectedSrmPeerVcId: Option[Int],
    ext: ExtensionInfo, numOfSrms: Int)
