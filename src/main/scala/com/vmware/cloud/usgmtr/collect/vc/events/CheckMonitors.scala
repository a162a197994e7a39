/*
 * Message that makes the EventMonitors actor replace its unresponsive monitors, or every monitor
 * when killAll is true.
 */
package com.vmware.cloud.usgmtr.collect.vc.events

case class CheckMonitors(killAll: Boolean = false)
