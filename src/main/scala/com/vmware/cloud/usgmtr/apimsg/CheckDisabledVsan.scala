/*
 * An API message pairing a server id with a set of cluster names.
 */
package com.vmware.cloud.usgmtr.apimsg

case class CheckDisabledVsan(vcServerId: Int, clusNameSet: scala.collection.Set[String])
  extends ApiMessage {
}
