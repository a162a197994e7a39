/*
 * Declares the JMX attribute for free file-system space in bytes.
 */
package com.vmware.cloud.usgmtr.jmx

trait OsStatsMXBean {
  def getFileSystemFreeSpaceInBytes: Long
}
