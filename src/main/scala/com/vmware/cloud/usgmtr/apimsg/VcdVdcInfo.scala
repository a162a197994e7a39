/*
 * An immutable record pairing an organization with one data center, both identified by strings,
 * plus its vApp and VM counts.
 */
package com.vmware.cloud.usgmtr.apimsg

case class VcdVdcInfo (orgName: String,
                       orgId: String,
                       vdcName: String,
                       vdcId: String,
                       numVapps: Int,
                       numVms: Int)
