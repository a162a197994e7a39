/*
 * Defines an immutable Squeryl row type for host records, holding integer keys, a time and
 * nextTime pair, descriptive text fields, a license key and memory size.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import org.squeryl.annotations.ColumnBase
import org.squeryl.PrimitiveTypeMode._

/**
 * The moId field is stored in a column named moref through ColumnBase, so raw SQL must use that
 * column name.
 */
case class HostLatest (id: Int,
                       hhId: Int,
                       uuid: String,
                       vcServerId: Int,
                       @ColumnBase("moref")
                       moId: String,
                       time: Timestamp,
                       nextTime: Timestamp,
                       fullName: String,
                       version: String,
                       name: String,
                       licenseId: Int,
                       memSize: Long)
