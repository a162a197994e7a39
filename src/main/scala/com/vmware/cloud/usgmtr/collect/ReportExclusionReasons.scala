/*
 * Integer codes for report exclusion reasons; one code is defined, with value 1.
 */
package com.vmware.cloud.usgmtr.collect

object ReportExclusionReasons {
  val NotPrimaryFaultTolerantRole = 1
}
