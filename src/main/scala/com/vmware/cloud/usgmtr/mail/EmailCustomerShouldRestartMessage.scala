/*
 * Sends the warning email as soon as the object initialises. Its body is the file written by
 * EmailBodyGenerator, or the freshly built static text with a logged warning when that file is
 * missing.
 */
package com.vmware.cloud.usgmtr.mail

import com.vmware.cloud.usgmtr.commons.{Encryptable, Loggable, Network}
import org.apache.commons.io.FileUtils

object EmailCustomerShouldRestartMessage extends BaseEmailMessage with Encryptable with Loggable {
  override def getSubjectText(): String = {
    s"Usage meter at ${Network.allIpAddresses()} in unexpected state"
  }

  override def getText(): String = {
    val fileLocation = EmailBodyGenerator.getEmailFileLocation()
    if(fileLocation.exists()){
      FileUtils.readFileToString(fileLocation)
    }
    else {
      logWarn(s"File at location '${fileLocation.getAbsolutePath}' does not exist.")
      EmailBodyGenerator.getEmailBodyStaticText()
    }
  }

  sendEmail
}
