/*
 * Squeryl row type for one month's desktop and session quotas per Desktone server, with an
 * optional tenant.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import org.squeryl.annotations.Column

/**
 * KeyedEntity[Int] makes id the primary key, and the Option tenant maps to a nullable column.
 */
case class DesktoneMonth(val id: Int,
                         val desktoneServerId: Int,
                         val year: Int,
                         val month: Int,
                         @Column(length = 1000) val tenant: Option[String],
                         val desktopQuota: Int,
                         val sessionQuota: Int) extends KeyedEntity[Int] {

}
