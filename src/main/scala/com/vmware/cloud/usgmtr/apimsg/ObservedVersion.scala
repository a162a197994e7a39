/*
 * Wraps a single version string as a ServerObservedData value.
 */
package com.vmware.cloud.usgmtr.apimsg

case class ObservedVersion(version:String) extends ServerObservedData
