package com.vmware.cloud.usgmtr.commons

/**
 * Sender, recipients (comma-separated lists) and the SMTP server to send through; user and
 * password are used only when useAuthentication is set. Not a case class, so the password is never
 * printed.
 */
class EmailInfo(val fromAddress: String,
                val toAddress: String,
                val ccAddress: String,
                val smtpHost: String,
                val smtpPort: Int,
                val connectionSecurity: ConnectionSecurity.Value,
                val useAuthentication: Boolean,
                val user: String,
                val password: String)
