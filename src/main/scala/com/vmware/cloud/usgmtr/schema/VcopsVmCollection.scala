/*
 * Holds one collected VM record as a Squeryl keyed entity.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import org.squeryl.KeyedEntity

case class VcopsVmCollection(vmId: Int,
                        timestamp: Timestamp,
                        vcopsLicenseNameId: Int) extends KeyedEntity[Int]
{
  /**
   * Fixed at 0 for every instance.
   */
  val id: Int = 0
}
