/*
 * Immutable event holding one VcServerT; two are equal when their servers are equal.
 */
package com.vmware.cloud.usgmtr.collect.vc.events

import com.vmware.cloud.usgmtr.apimsg._

case class StopMonitoring(vcServer: VcServerT)
