/*
 * Squeryl row, keyed by its Int id, recording a cluster's vSAN usage and feature flags between
 * startTime and endTime.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp
import org.squeryl.{KeyedEntity}

/**
 * usedTotalMb is a Long, so megabyte totals beyond Int's range still fit.
 */
case class ClusterVsanHistory (
  id: Int,
  vcServerId: Int,
  clusterId: Int,
  vsanLicCategory: Int,
  usedTotalMb: Long,
  deDupEnabled: Boolean,
  erasureCoding: Boolean,
  stretchedClusterEnabled: Boolean,
  iopsLimitUsed: Boolean,
  startTime: Timestamp,
  endTime: Timestamp
) extends KeyedEntity[Int]
