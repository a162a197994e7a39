/*
 * Builds a plain-text email body of "#key: value" lines carrying the app version, a UUID, the
 * report type and the provider's details, optionally followed by free text, and then signs it. The
 * MAC line is computed over everything written before it and appended last, so it is not part of
 * its own input.
 */
package com.vmware.cloud.usgmtr.util

import com.vmware.cloud.usgmtr.commons.AppInfo
import com.vmware.cloud.usgmtr.report.ReportHeader
import com.vmware.cloud.usgmtr.schema.Provider

object EmailMessageBodyUtil {
  val START_LINE_SYMBOL = "#"
  val NEW_LINE = System.lineSeparator()
  val KEY_VALUE_SEPARATOR = ": "

  val ERROR_NOTIFICATION = "ErrorNotification"
  val REGISTER = "Register"

  def generateMessageBody(uuid: String, reportType: String, provider: Provider, optionalBodyText: Option[String]): String = {
    val messageBody = new StringBuilder
    addLineToBody(messageBody, ReportHeader.VERSION, AppInfo.versionTrimmed)
    addLineToBody(messageBody, ReportHeader.UM_UUID, uuid)
    addLineToBody(messageBody, ReportHeader.ReportType, reportType)
    addLineToBody(messageBody, ReportHeader.ServiceProvider, provider.company)
    addLineToBody(messageBody, ReportHeader.PartnerId, provider.partnerId)
    addLineToBody(messageBody, ReportHeader.ContractNum, provider.contractNum)
    addLineToBody(messageBody, ReportHeader.SiteId, provider.siteId)
    addLineToBody(messageBody, ReportHeader.Contact, provider.contact)
    addLineToBody(messageBody, ReportHeader.Email, provider.email)
    addLineToBody(messageBody, ReportHeader.Phone, provider.phone)
    // The free text sits between line separators and is included in the MAC input.
    if (optionalBodyText.isDefined) {
      messageBody append NEW_LINE append optionalBodyText.getOrElse("") append NEW_LINE
    }
    val sum = new StringHmac()
    sum.updateMac(messageBody.toString)
    addLineToBody(messageBody, ReportHeader.MAC, sum.code)
    messageBody.toString
  }

  /**
   * Writes "#", the key, ": ", the value and the platform line separator, then returns the same
   * builder. Because that separator depends on the platform, the text that is hashed differs
   * between operating systems.
   */
  private def addLineToBody(messageBody: StringBuilder, key: String, value: String): StringBuilder = {
    messageBody append START_LINE_SYMBOL append key append KEY_VALUE_SEPARATOR append value append NEW_LINE
  }
}
