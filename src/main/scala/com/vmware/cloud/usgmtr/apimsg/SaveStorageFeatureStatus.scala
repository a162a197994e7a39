/*
 * Wraps a host string and an array of mutable string buffers of feature status into one
 * ApiMessage.
 */
package com.vmware.cloud.usgmtr.apimsg

import scala.collection._

case class SaveStorageFeatureStatus(vcHost: String, featureStatus: Array[mutable.ArrayBuffer[String]]) extends ApiMessage
