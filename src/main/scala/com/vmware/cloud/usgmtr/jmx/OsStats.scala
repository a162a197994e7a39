/*
 * Reports free bytes on the root filesystem through the OsStatsMXBean interface.
 */
package com.vmware.cloud.usgmtr.jmx

import java.io.File;

case class OsStats() extends OsStatsMXBean
{
   override def getFileSystemFreeSpaceInBytes =
   {
      new File("/").getFreeSpace()
   }
}
