package com.vmware.cloud.usgmtr.report.defs

/** Product names of license assignments, as vCenter Server reports them. */
object ProductNames {
  val Srm = "VMware vCenter Site Recovery Manager"
}
