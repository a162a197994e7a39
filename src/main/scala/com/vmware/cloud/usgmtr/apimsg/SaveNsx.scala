/*
 * Immutable ApiMessage pairing one NsxServerT with one VcServerT, with no separate id.
 */
package com.vmware.cloud.usgmtr.apimsg

case class SaveNsx(nsx: NsxServerT, vc: VcServerT) extends ApiMessage
