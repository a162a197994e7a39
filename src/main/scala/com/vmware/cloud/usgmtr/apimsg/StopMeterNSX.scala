/*
 * An ApiMessage whose only payload is a single NsxServerT value.
 */
package com.vmware.cloud.usgmtr.apimsg

case class StopMeterNSX(nsx: NsxServerT) extends ApiMessage
