package com.vmware.cloud.usgmtr.commons

import java.net.NetworkInterface

import scala.collection.JavaConverters._

/** The addresses this machine can be reached at, for mails that name the meter. */
object Network {
  /** Addresses of the interfaces that are up, loopback left out, comma-separated. */
  def allIpAddresses(): String =
    NetworkInterface.getNetworkInterfaces.asScala
      .filter(i => i.isUp && !i.isLoopback)
      .flatMap(_.getInetAddresses.asScala.map(_.getHostAddress.takeWhile(_ != '%')))
      .mkString(", ")
}
