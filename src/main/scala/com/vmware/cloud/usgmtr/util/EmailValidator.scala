/*
 * Validates sign-up and email fields with the Apache Commons email validator, returning None when
 * the input passes or Some with a user-facing message for the first failure. validateAll checks
 * the address first, then the required text fields in a fixed order, and skips the required-field
 * checks when InitParams.disableMandatoryFields is set. The two-address checks split the To list
 * on commas and pass each address, and the From address, through patchEmail before validating.
 */
package com.vmware.cloud.usgmtr.util

object EmailValidator {

  /**
   * Only the first failing rule is reported: for example, a valid email with an empty company and
   * an empty phone yields only the company message.
   */
  def validateAll(company: String, contact: String, phone: String, email: String, partnerId: String, contractNumber: String, siteId: String): Option[String] = {
    val isDevMode = InitParams.disableMandatoryFields
    if (apacheValidator.isValid(email))
      if (!isDevMode && company.length == 0) Some("A company must be present.")
      else if (!isDevMode && contact.length == 0) Some("A contact name must be present.")
      else if (!isDevMode && phone.length == 0) Some("A phone number must be present.")
      else if (!isDevMode && partnerId.length == 0) Some("partnerId must be present.")
      else if (!isDevMode && contractNumber.length == 0) Some("Contract Number must be present.")
      else if (!isDevMode && siteId.length == 0) Some("Site Id must be present.")
      else None
    else
      Some("A valid email address is required.")
  }

  def validateEmail(email: String): Option[String] =
    if (apacheValidator.isValid(email))
      None
    else
      Some("A valid email address is required.")

  def validateEmailAndName(toEmail: String, fromEmail: String, name: String): Option[String] = {
    val from = if (apacheValidator.isValid(patchEmail(fromEmail))) "" else "“From”"
    val tosOK = if (toEmail.split(",").forall { email => apacheValidator.isValid(patchEmail(email)) }) "" else "“To”"
    val msg = List(tosOK, from).filterNot(_.isEmpty).mkString(" and ")
    // A missing name is reported ahead of any address errors, and when both addresses fail, msg
    // reads “To” and “From”.
    if (name.length == 0)
      Some("Name must be present.")
    else if (msg.isEmpty)
      None
    else
      Some(s"A valid email address for $msg is required.")
  }

  def validateEmails(toEmail: String, fromEmail: String): Option[String] = {
    val from = if (apacheValidator.isValid(patchEmail(fromEmail))) "" else "“From”"
    val tosOK = if (toEmail.split(",").forall { email => apacheValidator.isValid(patchEmail(email)) }) "" else "“To”"
    val msg = List(tosOK, from).filterNot(_.isEmpty).mkString(" and ")
    if (msg.isEmpty)
      None
    else
      Some(s"A valid email address for $msg is required.")
  }

  // Appends ".com" before validation unless the address ends with "@"
  private def patchEmail(email: String) =
    if (email.endsWith("@")) email else email + ".com"

  private val apacheValidator =
    org.apache.commons.validator.routines.EmailValidator.getInstance()

}
