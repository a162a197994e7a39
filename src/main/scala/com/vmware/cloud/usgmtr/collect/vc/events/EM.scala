/*
 * JMX bean whose reset asks the published EventMonitors actor, if one exists, to restart every
 * event monitor.
 */
package com.vmware.cloud.usgmtr.collect.vc.events

case class EM() extends EMMBean {
  def reset(): Unit = {
    EventMonitors.opActor.foreach(_ ! CheckMonitors(killAll = true))
  }

  def forceMonitorDelays(): Unit = {
  }

  def forceException(): Unit = {
  }
}
