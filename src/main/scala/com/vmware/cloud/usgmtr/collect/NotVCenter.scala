/*
 * Exception holding a server's AboutInfo; its text reports that server's full name.
 */
package com.vmware.cloud.usgmtr.collect

import com.vmware.vim25.AboutInfo

class NotVCenter(val about: AboutInfo) extends Exception {
  override def toString = "Not a vCenter Server: " + about.getFullName
}
