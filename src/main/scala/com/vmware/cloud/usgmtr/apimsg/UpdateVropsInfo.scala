/*
 * ApiMessage carrying version, build number and license key for the given vrOpsId.
 */
package com.vmware.cloud.usgmtr.apimsg

case class UpdateVropsInfo(vrOpsId: Int, version: String, buildNumber: String, licenseKey: String)
  extends ApiMessage
