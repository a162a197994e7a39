/*
 * Immutable row type holding a VM's identifiers, host, license and billing fields, with enum-typed
 * connection and power states and four java.sql.Timestamp fields.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

/**
 * Case-class equality and hashing compare all seventeen fields, and only reportExclusionReason is
 * wrapped in Option to mark an absent value.
 */
case class VmHistoryToLicense(vmId: Int,
                              vmhId: Int,
                              hostId: Int,
                              connState: ConnectionState.Value,
                              powerState: PowerState.Value,
                              hhId: Int,
                              licenseId: Int,
                              licenseCategoryId: Int,
                              billable: Boolean,
                              reportExclusionReason: Option[Int],
                              vhTime: Timestamp,
                              vhNextTime: Timestamp,
                              vmMemSize: Int,
                              vmMemRes: Int,
                              hhTime: Timestamp,
                              hhNextTime: Timestamp,
                              vrops: Boolean)
