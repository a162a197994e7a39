/*
 * JMX management interface listing the operations that the EM bean exposes.
 */
package com.vmware.cloud.usgmtr.collect.vc.events

trait EMMBean {
  def reset(): Unit
  
  def forceMonitorDelays(): Unit

  def forceException(): Unit
}
