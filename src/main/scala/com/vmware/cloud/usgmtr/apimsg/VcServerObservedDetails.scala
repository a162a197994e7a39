/*
 * ServerObservedData holding the observed identity, name, version and VcEnvironment value of a
 * server.
 */
package com.vmware.cloud.usgmtr.apimsg

case class VcServerObservedDetails(
    instanceUuid: String,
    fullName: String,
    version: String,
    env: VcEnvironment.Value)
  extends ServerObservedData {
}
