/*
 * An immutable record of an organization on a numbered host and its VM count; it does not extend
 * ServerObservedData.
 */
package com.vmware.cloud.usgmtr.apimsg

case class VcdDRInfo (orgName:String,
                      orgId: String,
                      vcdHost: String,
                      vcdId: Int,
                      numVms: Int)
