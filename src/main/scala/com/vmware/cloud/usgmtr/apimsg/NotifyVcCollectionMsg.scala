/*
 * Wraps one TimeHostnameMsg as an ApiMessage; unlike the certificate notices, not PassToVcSaver.
 */
package com.vmware.cloud.usgmtr.apimsg

case class NotifyVcCollectionMsg(msg: TimeHostnameMsg) extends ApiMessage
