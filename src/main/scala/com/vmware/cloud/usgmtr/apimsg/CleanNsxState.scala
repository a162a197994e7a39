/*
 * An API message carrying a set of integer ids, so repeated ids collapse into one.
 */
package com.vmware.cloud.usgmtr.apimsg

case class CleanNsxState(vcIdsWithProcessedNSX: Set[Int]) extends ApiMessage
