package com.vmware.cloud.usgmtr.schema

import scala.collection.JavaConversions._

/**
 *
 * Represents counts (numHosts) per license (name and code) per id
 * 
 */
case class LicenseHostCount(
    id:       Int,
    name:     String, 
    code:     String,
    numHosts: Int)
