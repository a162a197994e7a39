package com.vmware.cloud.usgmtr.schema

/**
 *
 * Represents a log message from a component.
 */
case class LogMessage (
    id: Int,
    date: java.sql.Timestamp,
    className: String,
    message: String,
    messageType: String,
    logLevel: String)

/**
 * Companion with no members; the case class still gets its generated apply and unapply.
 */
object LogMessage
