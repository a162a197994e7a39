package com.vmware.cloud.usgmtr.collect.vc.events

/**
 * Message that makes the EventMonitors actor call resync on each running monitor.
 */
case object Resync
