package com.vmware.cloud.usgmtr.model

/** The product names vCenter Servers give license assignments (their ProductName property). */
object ProductNames {
  val Srm = "VMware vCenter Site Recovery Manager"
}
