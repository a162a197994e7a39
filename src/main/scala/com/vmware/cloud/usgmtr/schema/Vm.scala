/*
 * Squeryl row for a VM, keyed by the Int id, whose moId field maps to the "moref" column.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import org.squeryl.annotations.ColumnBase

case class Vm(
        id: Int,
        biosUuid: String,
        instanceUuid: String,
        @ColumnBase("moref") moId: String,
        vcServerId: Int,
        vcName: String,
        guestHostName: Option[String],
        ipV4Address: Option[String],
        mac: Option[String],
        reportExclusionReason: Option[Int],
        nsxUsageLicense: Int) extends KeyedEntity[Int] {
    /**
     * Squeryl creates rows through this no-argument constructor, and the Some placeholders let it
     * see the inner types of the Option columns.
     */
    def this() = this(0, "", "", "", 0, "", Some(""), Some(""), Some(""), Some(0), 0)
}
