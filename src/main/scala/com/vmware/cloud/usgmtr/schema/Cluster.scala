/*
 * Squeryl row type for a cluster; extending KeyedEntity[Int] makes its id field the key Squeryl
 * uses for lookups and updates.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp
import org.squeryl.{KeyedEntity}

case class Cluster (
  id: Int,
  clusName: String,
  dataStoreName: String,
  vcServerId: Int,
  vsanEnabled: Boolean,
  lastChanged: Timestamp
) extends KeyedEntity[Int]
