package com.vmware.cloud.usgmtr.collect.vc.events

/**
 * Case object used as a parameterless actor message.
 */
case object ForceMonitorDelays
