/*
 * Row type holding a VM history id listed as that VM's latest; VmLatest.set swaps it and
 * VmLatest.all joins on it.
 */
package com.vmware.cloud.usgmtr.schema

case class VmLatestHistoryId(id: Int)
