/*
 * ApiMessage that identifies its target only by a host string, not a numeric id.
 */
package com.vmware.cloud.usgmtr.apimsg

case class RemoveVcFromInerrorQueue(host: String) extends ApiMessage
