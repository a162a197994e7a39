/*
 * Pairs the host name that was tested with the server details observed for it.
 */
package com.vmware.cloud.usgmtr.apimsg

case class VcLoginTestResult(
    host: String,
    serverDetails: VcServerObservedDetails)
