/*
 * Builds the body of the "unexpected state" warning email and writes it as UTF-8 to a fixed file
 * in the user's home directory. A sender can later read that file back. When a provider is stored,
 * the static warning is wrapped by EmailMessageBodyUtil together with the UM id. Otherwise the
 * static text alone is written.
 */
package com.vmware.cloud.usgmtr.mail

import java.io.{ByteArrayInputStream, File}

import org.apache.commons.io.FileUtils

import com.vmware.cloud.usgmtr.commons.{Loggable, Network}
import com.vmware.cloud.usgmtr.schema.{KeyValueStore, Provider}
import com.vmware.cloud.usgmtr.util.EmailMessageBodyUtil

object EmailBodyGenerator extends Loggable{
  /**
   * Read once, when the object is first used, so later changes to the stored value are not seen.
   */
  private val UM_ID = KeyValueStore.getValue("UM_UUID")

  private val emailFileLocation = new File(System.getProperty("user.home"), "tmp_email_body.txt")

  def generateAndPersistEmailBody(): Unit = {
    val staticText = getEmailBodyStaticText()
    val emailBody = getEmailBodyText(staticText)
    var in: ByteArrayInputStream = null
    try {
      in = new ByteArrayInputStream(emailBody.getBytes("UTF-8"))
      // Commons IO replaces any existing file here, so each call leaves only the newest body.
      FileUtils.copyInputStreamToFile(in, emailFileLocation)
    } finally {
      in.close()
    }
  }

  def getEmailBodyStaticText(): String = {
    s"Your usage meter at ${Network.allIpAddresses()} is in an unexpected state. Collections have not " +
      s"occurred for 24 hours yet you have products registered. Please reboot the UM appliance and if that does not " +
      s"resolve the problem contact support.\n"
  }

  def getEmailFileLocation(): File = emailFileLocation

  private def getEmailBodyText(staticText: String): String = {
    val opProvider = Provider.get
    // Provider.get gives an Option, so an empty result falls back to the bare warning text.
    if(opProvider.isDefined){
      EmailMessageBodyUtil.generateMessageBody(
        UM_ID, EmailMessageBodyUtil.ERROR_NOTIFICATION, opProvider.get, Some(staticText))
    }
    else{
      staticText
    }
  }
}
