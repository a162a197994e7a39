/*
 * Immutable message pairing a provider id with a VcLoginTestResult, typed as both ApiMessage and
 * PassToVcSaver.
 */
package com.vmware.cloud.usgmtr.apimsg

case class NotifyVcLoginTestResult(providerId: Int, vcLoginTestResult: VcLoginTestResult)
  extends ApiMessage with PassToVcSaver
