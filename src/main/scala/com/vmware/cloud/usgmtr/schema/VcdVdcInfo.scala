package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import java.sql.Timestamp
import org.squeryl.PrimitiveTypeMode._

/**
 * The id field fills the KeyedEntity[Int] key. Each row holds one org VDC's vApp and VM counts as
 * of time, under the server given by vcdServerId.
 */
case class VcdVdcInfo(id: Int,                   // Auto
                      vcdServerId: Int,          // FK to VcdServer
                      time: Timestamp,           // Time of record
                      orgName: String,           // Name of org
                      orgId: String,             // UUID of org
                      vdcName: String,           // Name of org vdc
                      vdcId: String,             // UUID of org vdc
                      numVapps: Int,             // Number of vApps in the VDC
                      numVms: Int                // Number of VMs in the VDC
                     ) extends KeyedEntity[Int] {
}
