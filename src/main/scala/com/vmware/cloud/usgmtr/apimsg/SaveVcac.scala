/*
 * Immutable ApiMessage that carries an integer server id, an integer count and a license edition
 * string.
 */
package com.vmware.cloud.usgmtr.apimsg

case class SaveVcac (serverId: Int, count: Int, licenseEd: String) extends ApiMessage
