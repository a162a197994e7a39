package com.vmware.cloud.usgmtr.collect.vc.events

/**
 * Message that makes the EventMonitors actor cancel its timers, stop its monitors and shut down
 * its pool.
 */
case object StopAll
