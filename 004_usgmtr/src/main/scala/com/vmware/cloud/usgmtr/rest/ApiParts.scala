package com.vmware.cloud.usgmtr.rest

/** Parts of the REST API's paths, /api/<part>/... */
object ApiParts {
  val Products = "products"
  val VcdServers = "vcdServers"
}
