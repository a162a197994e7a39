/*
 * Wraps SrmCertSaved as an ApiMessage also marked PassToVcSaver, without a provider id.
 */
package com.vmware.cloud.usgmtr.apimsg

case class NotifySrmCertSaved(srmCertSaved: SrmCertSaved) extends ApiMessage with PassToVcSaver
