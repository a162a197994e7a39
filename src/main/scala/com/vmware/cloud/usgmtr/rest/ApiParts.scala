/*
 * The constant path segments that ApiRestHelper matches routes against.
 */
package com.vmware.cloud.usgmtr.rest

/** Parts of the REST API's paths, /api/<part>/... (ApiRestHelper) */
object ApiParts {
  /**
   * This is the first segment of every route.
   */
  val Api = "api"
  val Customer = "customer"
  val Rule = "rule"
  val Provider = "provider"
  val Providers = "providers"
  val Report = "report"
  val AutoReportingSet = "autoReportingSet"
  val Products = "products"
  val VcServers = "vcServers"
  val VcdServers = "vcdServers"
  val VraServers = "vraServers"
  val NsxServers = "nsxServers"
  val HorizonDaas = "horizonDaas"
  val VcOpsServers = "vcOpsServers"
}
