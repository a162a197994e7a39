package com.vmware.cloud.usgmtr.commons

import java.lang.management.ManagementFactory

import scala.collection.JavaConverters._

/** Figures about the running JVM and its machine for the Support page and the logs. */
object RuntimeUtil {
  private val Mb = 1024 * 1024

  /** Heap in use and allocated, in MB, after the label if one is given; withMax adds the limit. */
  def heap(opLabel: Option[String] = None, withMax: Boolean = false): String = {
    val rt = Runtime.getRuntime
    val used = (rt.totalMemory - rt.freeMemory) / Mb
    val max = if (withMax) s", max ${rt.maxMemory / Mb} MB" else ""
    opLabel.map(_ + ": ").getOrElse("") + s"heap used $used MB of ${rt.totalMemory / Mb} MB$max"
  }

  def loadAverage: String = {
    val os = ManagementFactory.getOperatingSystemMXBean
    val avg = os.getSystemLoadAverage
    if (avg < 0) "not available" else f"$avg%.2f on ${os.getAvailableProcessors} processors"
  }

  def openFilesInfo: String = ManagementFactory.getOperatingSystemMXBean match {
    case unix: com.sun.management.UnixOperatingSystemMXBean =>
      s"${unix.getOpenFileDescriptorCount} of ${unix.getMaxFileDescriptorCount} open"
    case _ => "not available"
  }

  def inputArguments: String = ManagementFactory.getRuntimeMXBean.getInputArguments.asScala.mkString(" ")
}
