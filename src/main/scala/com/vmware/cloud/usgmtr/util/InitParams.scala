/*
 * Settings load once, when the object is first used: the bundled file, then at most one override
 * file loaded into the same Properties, so its keys replace the bundled ones and the rest stay.
 * Each accessor reads the key anew on every call, trims it and converts it through int, bool, list
 * or hms. A missing key or a bad conversion throws at that call, not at start-up.
 */
package com.vmware.cloud.usgmtr.util

import java.io.{File, FileInputStream}
import java.util.Properties

/**
 * The meter's settings, read once from the settings file usgmtr.properties that ships on the class
 * path. A file named by the system property um.settings, else by the environment variable
 * UM_SETTINGS, overrides the keys it holds. A key missing from both throws when it is read.
 */
object InitParams {
  /**
   * A time of day with no range check. toString pads each part to two digits, so Hms(7, 5, 0)
   * gives "07:05:00".
   */
  case class Hms(hours: Int, minutes: Int, seconds: Int) {
    override def toString = f"$hours%02d:$minutes%02d:$seconds%02d"
  }

  /**
   * Object initialisation reads the bundled resource first; it must be on the class path for any
   * setting to be read.
   */
  private val props: Properties = {
    val p = new Properties()
    val in = getClass.getResourceAsStream("/usgmtr.properties")
    try p.load(in) finally in.close()
    // The system property wins over the environment variable. An override file that cannot be
    // opened throws during initialisation.
    sys.props.get("um.settings").orElse(sys.env.get("UM_SETTINGS")).foreach { name =>
      val over = new FileInputStream(name)
      try p.load(over) finally over.close()
    }
    p
  }

  private[usgmtr] def string(key: String): String =
    // A present but blank value is not missing: it comes back as an empty string, which int then
    // rejects.
    Option(props.getProperty(key)).map(_.trim).getOrElse(throw new NoSuchElementException(s"Setting $key is missing"))
  /**
   * Throws NumberFormatException for text such as "30s".
   */
  private def int(key: String): Int = string(key).toInt
  /**
   * Accepts only true or false, in any letter case; "yes" throws IllegalArgumentException.
   */
  private def bool(key: String): Boolean = string(key).toBoolean
  /**
   * "a, b,,c" gives Seq(a, b, c), and a blank value gives an empty Seq.
   */
  private def list(key: String): Seq[String] = string(key).split(",").map(_.trim).filter(_.nonEmpty).toSeq
  /**
   * "6:30:0" gives Hms(6, 30, 0). "6:30" has two parts and throws IllegalArgumentException.
   * "6:x:0" throws NumberFormatException from toInt before the match is reached.
   */
  private def hms(key: String): Hms = string(key).split(":").map(_.trim.toInt) match {
    case Array(h, m, s) => Hms(h, m, s)
    case _ => throw new IllegalArgumentException(s"Setting $key must be hh:mm:ss")
  }

  // encryption of stored secrets
  def encryptionKeyPhrase(): String = string("encryptionKeyPhrase")
  def encryptionKeySalt(): String = string("encryptionKeySalt")

  // timeouts
  def productConnectionTimeout(): Int = int("productConnectionTimeout")
  def productReadDataTimeout(): Int = int("productReadDataTimeout")
  def vcConnectionCreateTimeoutSec(): Int = int("vcConnectionCreateTimeoutSec")
  def vcFullDataFetchTimeoutSec(): Int = int("vcFullDataFetchTimeoutSec")
  def internalAPIprocessTimeoutMinutes(): Int = int("internalAPIprocessTimeoutMinutes")
  def pingCollectorActorsTimeout(): Int = int("pingCollectorActorsTimeout")
  def collectionMaxDurationMinutes(): Int = int("collectionMaxDurationMinutes")

  // automatic reports
  def autoReportingEncryptionKeyLocation(): String = string("autoReportingEncryptionKeyLocation")
  def autoReportingMaxRandomMinutes(): Int = int("autoReportingMaxRandomMinutes")
  def autoReportingMetadataFileName(): String = string("autoReportingMetadataFileName")
  def autoReportingPhCollectorId(): String = string("autoReportingPhCollectorId")
  def autoReportingReportDay(): Int = int("autoReportingReportDay")
  /**
   * Comma-separated, parsed by list.
   */
  def autoReportingReportIds(): Seq[String] = list("autoReportingReportIds")
  def autoReportingSendMaxRetries(): Int = int("autoReportingSendMaxRetries")
  def autoReportingToEmail(): String = string("autoReportingToEmail")
  /**
   * Written as hh:mm:ss and parsed by hms, as is the next setting.
   */
  def autoReportingToSelfTimeOfDay(): Hms = hms("autoReportingToSelfTimeOfDay")
  def autoReportingToVMwareTimeOfDay(): Hms = hms("autoReportingToVMwareTimeOfDay")
  def autoReportingUsePhUpload(): Boolean = bool("autoReportingUsePhUpload")

  // uploads
  def phCollectionIntervalInMinutes(): Int = int("phCollectionIntervalInMinutes")
  def phCollectorId(): String = string("phCollectorId")
  def phEnableVcCollector(): Boolean = bool("phEnableVcCollector")
  def phMaxRetries(): Int = int("phMaxRetries")
  def phServerTimeUrl(): String = string("phServerTimeUrl")
  def phUploadEnv(): String = string("phUploadEnv")
  def vsppPortalEmail(): String = string("vsppPortalEmail")
  def vsppPortalPostReports(): String = string("vsppPortalPostReports")

  // billing and reports
  def billingVramCap(): Int = int("billingVramCap")
  def bundleUnitsFractionalPart(): Boolean = bool("bundleUnitsFractionalPart")
  def browserReportLimit(): Int = int("browserReportLimit")
  def oldBundleEolDate(): String = string("oldBundleEolDate")
  def newBundleBeginDate(): String = string("newBundleBeginDate")
  def suppressSubreports(): Seq[String] = list("suppressSubreports")
  def extraReports(): Seq[String] = list("extraReports")
  def maxCustomersForSimpleSelector(): Int = int("maxCustomersForSimpleSelector")

  // database
  def dbSessionsCleanupPeriod(): Int = int("dbSessionsCleanupPeriod")
  def dbConnectionNumberLimit(): Int = int("dbConnectionNumberLimit")
  def dbResultSetFetchSize(): Int = int("dbResultSetFetchSize")

  // collectors
  def vcdPageSize(): Int = int("vcdPageSize")
  def vcavMaxRetries(): Int = int("vcavMaxRetries")
  def vcavVmReplicationsPageLimit(): Int = int("vcavVmReplicationsPageLimit")
  def vcConnectionCreatePoolSize(): Int = int("vcConnectionCreatePoolSize")
  def vcFullDataFetchPoolSize(): Int = int("vcFullDataFetchPoolSize")
  /**
   * Each boolean accessor goes through bool, so only true or false is accepted.
   */
  def testDR(): Boolean = bool("testDR")
  def testDROff(): Boolean = bool("testDROff")
  def orgPassRate(): Int = int("orgPassRate")
  def disableProductPeriodInHours(): Int = int("disableProductPeriodInHours")
  def disabledProductsThreadTimeInHours(): Int = int("disabledProductsThreadTimeInHours")
  def inventorySyncIntervalMins(): Int = int("inventorySyncIntervalMins")
  def srmCollectionHour(): Int = int("srmCollectionHour")
  def vcopsLibs(): Seq[String] = list("vcopsLibs")

  // the running meter
  def developerMode(): Boolean = bool("developerMode")
  def disableMandatoryFields(): Boolean = bool("disableMandatoryFields")
  def maxThreadsNumber(): Int = int("maxThreadsNumber")

  /** The file ExternalProps keeps its values in; a relative name is taken from the user's home. */
  def externalPropsFile(): File = {
    // A relative name is resolved under user.home, so "um/ext.properties" becomes that path inside
    // the home directory. An absolute name is used as given.
    val f = new File(string("externalPropsFile"))
    if (f.isAbsolute) f else new File(sys.props("user.home"), f.getPath)
  }
}
