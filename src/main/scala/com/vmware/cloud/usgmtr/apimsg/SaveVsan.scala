/*
 * An ApiMessage that holds one vSAN cluster's used capacity, license, deduplication flag and
 * stretched-cluster flag, stamped with a timestamp.
 */
package com.vmware.cloud.usgmtr.apimsg

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.collect.AnyLicense

case class SaveVsan(vcServerId: Int, clusName: String, usedCapacity: Long,
    vsanLic: AnyLicense, deDup: Boolean, stretchCluster: Boolean, now: Timestamp) extends ApiMessage
