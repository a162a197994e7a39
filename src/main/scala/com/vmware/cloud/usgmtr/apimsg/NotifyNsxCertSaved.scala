/*
 * Wraps NsxCertSaved with a provider id; marked PassToVcSaver as well as ApiMessage.
 */
package com.vmware.cloud.usgmtr.apimsg

case class NotifyNsxCertSaved(providerId: Int, nsxCertSaved: NsxCertSaved) extends ApiMessage with PassToVcSaver
