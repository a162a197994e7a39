/*
 * Answers the health check with a short status code. A stored external error wins; otherwise a
 * database query and then a thread-count limit are tested, and on success memory and GC figures
 * are logged before OK is returned. The object registers itself with UmHealth when it is
 * initialized.
 */
package com.vmware.cloud.usgmtr.health

import java.lang.management.ManagementFactory

import com.vmware.cloud.usgmtr.schema.UmSchema
import org.squeryl.PrimitiveTypeMode._
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.commons.umhealth.UmHealth
import com.vmware.cloud.usgmtr.util.InitParams
import scala.collection.JavaConversions._

/**
 * Health API functions.
 * It is realization of general UmHealth interface
 */
object Health extends Loggable with UmHealth {
  /**
   * Only reportUmHealthError assigns this and nothing here clears it, so once it is set every
   * later check returns that code.
   */
  var externalErrorCode: String = null;

  // register ourself here
  UmHealth setUmHealthErrorProcessor this

  def reportUmHealthError(errCode: String) {
    externalErrorCode = errCode
  }

  /**
   * The body is empty, but calling it still forces object initialization, which runs the UmHealth
   * registration.
   */
  def initObj() {}
  
  def healthCheckErrorCode : String = {
    if ( externalErrorCode != null ) {
      return externalErrorCode
    }
    
    try {
      // Listing every provider inside a transaction is the database probe, and any exception
      // yields ERR_DBC.
      transaction {
        UmSchema.providers.toList
      }
      logDebug("API Health DB test - OK")
    } catch {
      case e: Exception => {
        logWarn("Health API returns false because of exception", e)
        return "ERR_DBC"
      }
    }
    val threadsNumber = Thread.activeCount()
    // Strictly greater: a count equal to maxThreadsNumber still passes.
    if (threadsNumber > InitParams.maxThreadsNumber) {
      logWarn("Health API returns false becasue of the number of threads too huge. Found " + threadsNumber + " threads")
      return "ERR_THR"
    }
    val runtime = Runtime.getRuntime
    // Integer division truncates to whole megabytes, e.g. 1,572,864 bytes logs as 1Mb.
    logInfo("Health API, VJM status: "
              + " ThreadsNumber=" + threadsNumber
              + "  UseMemory=" + ((runtime.totalMemory - runtime.freeMemory)/1024/1024) + "Mb"
              + "  FreeMemory=" + (runtime.freeMemory / 1024 / 1024) + "Mb"
              + "  MaxMemory=" + (runtime.maxMemory / 1024 / 1024) + "Mb"
              + "  TotalMemory=" + (runtime.totalMemory / 1024 / 1024) + "Mb")
    ManagementFactory.getMemoryMXBean.getHeapMemoryUsage
    logDebug("    Heap   :" + ManagementFactory.getMemoryMXBean.getHeapMemoryUsage)
    logDebug("    NonHeap:" + ManagementFactory.getMemoryMXBean.getNonHeapMemoryUsage)
    ManagementFactory.getMemoryPoolMXBeans.foreach{bean => logDebug("    Memory Pool: " + bean.getName + ": " + bean.getUsage)}
    ManagementFactory.getGarbageCollectorMXBeans.foreach{bean => logDebug("    Garbage Collector: "+bean.getName + ": count = " + bean.getCollectionCount + ", collectionTime = " + bean.getCollectionTime)}

    return "OK"
  }
}
