/*
 * Holds the known servers as seven separate typed sets, one per server kind, each empty unless
 * supplied.
 */
package com.vmware.cloud.usgmtr.apimsg

/**
 * Sets hold no duplicates, so equal server entries collapse to one.
 */
case class AllServers(vcServers: Set[VcServerT] = Set(), vcacServers: Set[VcacServerT] = Set(),
  vcdServers: Set[VcdServerT] = Set(), vcopsServers: Set[VcopsServerT] = Set(),
  nsxServers: Set[NsxServerT] = Set(), desktoneServers: Set[DesktoneServerT] = Set(),
  vcavServers: Set[VcavServerT] = Set()) {
}
