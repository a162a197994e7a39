package com.vmware.cloud.usgmtr.commons

import java.io.{File, FileInputStream, FileOutputStream}
import java.util.Properties

import com.vmware.cloud.usgmtr.util.InitParams

/** Names of the values kept in ExternalProps. */
object PropsKeys {
  val ProviderEmail = "providerEmail"
  val AlertToEmail = "alertToEmail"
  val AlertFromEmail = "alertFromEmail"
  val SmtpServerHost = "smtpServerHost"
  val SmtpServerPort = "smtpServerPort"
  val SmtpConnectionSecurity = "smtpConnectionSecurity"
  val SmtpServerUser = "smtpServerUser"
  val SmtpServerPass = "smtpServerPass"
}

/**
 * A properties file that keeps values for programs outside the web application, such as the
 * restart mail. Values are read from the file when first needed; set changes them in memory and
 * writes the file when asked to.
 */
class ExternalProps(file: File) {
  private lazy val props = {
    val p = new Properties()
    if (file.exists) {
      val in = new FileInputStream(file)
      try p.load(in) finally in.close()
    }
    p
  }

  def get(key: String): Option[String] = synchronized { Option(props.getProperty(key)) }

  /** None removes the key; with save the file is written, holding every value set so far. */
  def set(key: String, value: Option[String], save: Boolean = false): Unit = synchronized {
    value match {
      case Some(v) => props.setProperty(key, v)
      case None => props.remove(key)
    }
    if (save) {
      file.getAbsoluteFile.getParentFile.mkdirs()
      val out = new FileOutputStream(file)
      try props.store(out, "Usage meter values for programs outside the web application") finally out.close()
    }
  }
}

/** The store in the file named by the setting externalPropsFile. */
object ExternalProps extends ExternalProps(InitParams.externalPropsFile())
