/*
 * Holds one Squeryl-keyed row counting the VMs of an organization on a vCD server at a collection
 * time.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import org.squeryl.KeyedEntity

case class VcdDR (id: Int, vcdId: Int, orgName: String, orgId: String, collectTime: Timestamp, numVms: Int) extends KeyedEntity[Int] {
}
