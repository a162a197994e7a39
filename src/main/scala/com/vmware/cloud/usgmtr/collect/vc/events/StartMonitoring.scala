/*
 * Immutable event holding one VcServerT, compared by value as a case class.
 */
package com.vmware.cloud.usgmtr.collect.vc.events

import com.vmware.cloud.usgmtr.apimsg._

case class StartMonitoring(vcServer: VcServerT)
