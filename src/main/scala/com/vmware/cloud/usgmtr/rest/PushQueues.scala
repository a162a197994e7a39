package com.vmware.cloud.usgmtr.rest

import com.vmware.cloud.usgmtr.apimsg.PushToCollectorEvent
import com.vmware.cloud.usgmtr.collect.Collector
import com.vmware.cloud.usgmtr.commons.Loggable

/**
 * The events the UI and the API hand to the collector of a service provider. The collector runs in
 * this program, and its push dispatcher's mailbox is the queue: events arrive in the order given.
 */
object PushQueues extends Loggable {
  def enqueue(providerId: Int, event: PushToCollectorEvent): Unit = {
    logDebug(s"Event for the collector of provider $providerId: $event")
    Collector.servicePushDispatcher ! event
  }
}
