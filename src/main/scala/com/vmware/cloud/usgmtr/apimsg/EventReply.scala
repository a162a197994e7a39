/*
 * API reply carrying one PushToCollectorEvent, defaulting to NoEvent() when omitted.
 */
package com.vmware.cloud.usgmtr.apimsg

case class EventReply(umEvent: PushToCollectorEvent = NoEvent()) extends ApiMessage
