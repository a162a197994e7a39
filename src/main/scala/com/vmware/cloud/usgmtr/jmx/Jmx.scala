/*
 * Registers three MXBeans on the platform MBean server under the com.vmware.cloud.usgmtr domain,
 * and unregisters them again. Only names whose registration succeeded go into registeredNames, so
 * stop unregisters just those, and init must run first for stop to do anything.
 */
package com.vmware.cloud.usgmtr.jmx

import java.lang.management.ManagementFactory

import javax.management.ObjectName

import com.vmware.cloud.usgmtr.commons.Loggable

/**
  * A simple utility class for registering MXBeans to the platform MBean server.
  */
object Jmx extends Loggable {
  private var registeredNames = List[ObjectName]()

  /**
    * registers the MXBeans
    */
  def init(): Unit = {
    register(DatabaseSize(), "DbSize")
    register(SystemStats(), "Stats")
    register(OsStats(), "OsStats")
  }

  /**
    * makes sure to unregister the MXBeans
    */
  def stop(): Unit = {
    val server = ManagementFactory.getPlatformMBeanServer
    for (name <- registeredNames) {
      try {
        logDebug("Unregistering MXBean " + name)
        server.unregisterMBean(name)
      } catch {
        case e: Exception => logError("Unable to unregister MBean", e)
      }
    }
  }

  private def register(ob: AnyRef, obname: String): Unit = {
    logDebug("Registering MXBean " + obname)
    try {
      val objectName = new ObjectName("com.vmware.cloud.usgmtr:type=" + obname)
      ManagementFactory.getPlatformMBeanServer.registerMBean(ob, objectName)
      registeredNames ::= objectName
    } catch {
      // A failed registration, such as a name already taken by an earlier init, is logged and not
      // recorded, and init goes on with the next bean.
      case e: Exception => logError("exception caught: " + e)
    }
  }
}
