package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity

/**
 * vCAC Monthly VM Quota.
 * @param id internal id
 * @param vcacServerId id of the vCAC server this quota belongs to
 * @param year the year for which this quota is reported
 * @param month the month for which this quota is reported
 * @param maxValue the quota limit
 */
case class VcacMonth(id: Int, vcacServerId: Int, year: Int, month: Int, maxValue: Int) extends KeyedEntity[Int]
