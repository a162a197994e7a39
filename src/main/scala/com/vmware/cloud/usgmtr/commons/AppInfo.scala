package com.vmware.cloud.usgmtr.commons

import com.vmware.cloud.usgmtr.util.InitParams

/** Name and version of the application as shown on pages, in reports and in mails. */
object AppInfo {
  val title = "Usage Meter"
  val titleWithCompany = "VMware " + title

  /** The version of the settings (major.minor.patch.build) without surrounding blanks. */
  def versionTrimmed: String = InitParams.string("appVersion")

  /** The version without its fourth part, the build number: 1.0.0.1 gives 1.0.0. */
  def versionTrimmedNoBuildNumber: String = versionTrimmed.split('.').take(3).mkString(".")
}
