/*
 * Immutable record tying a message and host name to a DateTime from the scala-time imports.
 */
package com.vmware.cloud.usgmtr.apimsg

import org.scala_tools.time.Imports._

case class TimeHostnameMsg(time: DateTime, host: String, msg: String)
