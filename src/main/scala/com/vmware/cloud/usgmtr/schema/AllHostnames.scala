package com.vmware.cloud.usgmtr.schema

/** A row of the hostname table: one host name the meter knows. */
case class AllHostnames(hostname: String)
