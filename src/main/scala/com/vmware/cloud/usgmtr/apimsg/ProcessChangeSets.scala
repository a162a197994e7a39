/*
 * ApiMessage carrying a server id, a batch of ChangeSet values and a fullInventory flag.
 */
package com.vmware.cloud.usgmtr.apimsg

case class ProcessChangeSets(vcServerId: Int, changeSets: Iterable[ChangeSet], fullInventory: Boolean) extends ApiMessage
