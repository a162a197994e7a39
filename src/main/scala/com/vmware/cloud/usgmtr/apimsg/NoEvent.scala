/*
 * A PushToCollectorEvent that carries no data; all instances compare equal.
 */
package com.vmware.cloud.usgmtr.apimsg

case class NoEvent() extends PushToCollectorEvent
