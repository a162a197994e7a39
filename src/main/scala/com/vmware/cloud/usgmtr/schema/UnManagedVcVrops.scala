/*
 * Keyed row holding a VM count for a vcUuid, with a vropsServerId and a timestamp.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import org.squeryl.KeyedEntity

case class UnManagedVcVrops(id: Int, vropsServerId: Int, vcUuid: String, timestamp: Timestamp, vmCount: Int) extends KeyedEntity[Int]
