/*
 * Fills page elements with the application title, taken from AppInfo, with or without the company
 * name, build number or version.
 */
package com.vmware.cloud.usgmtr.snippet

import net.liftweb.util._
import Helpers._
import com.vmware.cloud.usgmtr.commons._

class Title {

  /**
   * In each versioned selector, the title and version are joined by a single space.
   */
  def render = "#title" #> "%s %s".format(AppInfo.title, AppInfo.versionTrimmed) &
    "#titleNoBuildNumber" #> "%s %s".format(AppInfo.title, AppInfo.versionTrimmedNoBuildNumber) &
    "#titleWithCompany" #> "%s %s".format(AppInfo.titleWithCompany, AppInfo.versionTrimmed) &
    "#titleWithCompanyNoBuildNumber" #> "%s %s".format(AppInfo.titleWithCompany, AppInfo.versionTrimmedNoBuildNumber) &
    "#titleNoVersion" #> AppInfo.title
}
