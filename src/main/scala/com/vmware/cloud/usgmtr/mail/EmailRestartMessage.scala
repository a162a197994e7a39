/*
 * Sends a restart notice when the object initialises. The first element of args, if any, is
 * appended as a code.
 */
package com.vmware.cloud.usgmtr.mail

import com.vmware.cloud.usgmtr.commons.{Encryptable, Network}

object EmailRestartMessage extends BaseEmailMessage with Encryptable  {

  override def getSubjectText(): String = s"Usage Meter at ${Network.allIpAddresses()} restart"

  override def getText(): String = {
    if (args.length == 0) {
      "The Usage Meter services have been restarted because of an error."
    } else {
      "The Usage Meter services have been restarted. Code: " + args(0)
    }
  }

  sendEmail
}
