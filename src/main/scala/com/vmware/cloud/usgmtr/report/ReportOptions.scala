package com.vmware.cloud.usgmtr.report

import java.text.NumberFormat

import com.vmware.cloud.usgmtr.commons.{Loggable, TimeUtil}
import com.vmware.cloud.usgmtr.report.defs.{ReportDefinition, ReportDefinitions}
import com.vmware.cloud.usgmtr.schema.{LicenseSet, Provider, UmSchema}
import org.joda.time._
import org.squeryl.PrimitiveTypeMode._

case class ReportOptions(
  var repDef: ReportDefinition    = ReportDefinitions.webAppReports.head,
  var serviceProvider: Option[Provider] = None,
  var startTime: DateTime         = TimeUtil.beginningOfThisMonth,
  var endTime: DateTime           = TimeUtil.beginningOfNextMonth,
  formatted: Boolean              = true, // whether the report should include localized numbers, etc.

  // filters one can put on the report
  var licenseSetIds: Set[Int]     = Set(),
  customers: RoCriteria           = CustomerNamesCriteria(),
  customerCountryCodes: RoCriteria   = CustomerCountryCodesCriteria(),
  customerPostalCodes: RoCriteria = CustomerPostalCodesCriteria(),

  // export settings
  var exportJson: Boolean         = false,
  var zipExport: Boolean          = false,

  browse: Boolean                 = false,
  export: Boolean                 = false,
  maxRows: Int                    = Int.MaxValue,

  shouldSendToVMware: Boolean     = false,
  var addAnonymizedCustomerName: Boolean = false
) {

  def isSuperReport = repDef.isSuperReport

  /**
   * The end may lie in the future, but the start must already have passed.
   */
  def timeRangeValid = startTime.isBefore(endTime) && startTime.isBeforeNow

  /**
   * Currently only the time range is checked.
   */
  def allValid = timeRangeValid

  def hoursInPeriod = Hours.hoursBetween(startTime, endTime).getHours

  def secondsInPeriod = Seconds.secondsBetween(startTime, endTime).getSeconds

  def outerFileSuffix = if (zipExport) ".zip" else innerFileSuffix
  def innerFileSuffix = if (exportJson) ".json" else ".tsv"

  private def contentTypes = Seq(
    ".zip"  -> "application/zip",
    ".json" -> "application/json",
    ".tsv"  -> "text/tab-separated-values"
  ).toMap
  /**
   * The lookup cannot miss because outerFileSuffix only returns one of these three keys.
   */
  def contentType = contentTypes(outerFileSuffix)

  /**
   * Should be a valid filename
   */
  def reportFileName = repDef.title.replaceAll("""[^a-zA-Z0-9]""", "-")

  def clearCustomers(): Unit = {
    customers.clear()
    customerCountryCodes.clear()
    customerPostalCodes.clear()
  }

  def adjustEndForReportType() {
    if (repDef.usesSingleMonthSelection) {
      // Single-month reports ignore any chosen end and always span exactly one month from the
      // start.
      endTime = startTime plusMonths 1
    }
  }

  def anyCustomerCriteriaSet: Boolean =
    !customers.coll.isEmpty ||
    !customerCountryCodes.coll.isEmpty ||
    !customerPostalCodes.coll.isEmpty

  def opSelectedLicenseSets: Option[Iterable[LicenseSet]] =
    // An empty selection yields None, meaning no license-set filter, rather than an empty list.
    if (licenseSetIds.isEmpty) None else {
      Some(
        UmSchema.licenseSets.toList
          .filter(s => licenseSetIds.contains(s.id))
          .sortBy(_.name)
      )
    }

  def opSelectedLicenseSetNamesString = opSelectedLicenseSetNames.map(_.mkString(", "))

  def opSelectedLicenseSetNames = opSelectedLicenseSets.map(_.map(_.name))
}

object ReportOptions extends Loggable {
  /**
   * Uses the JVM default time zone, at midnight on the first day of the month.
   */
  def ymToDt(year: Int, month: Int) = new DateTime(year, month, 1, 0, 0, 0, 0)

  val capFormatter = {
    val f = NumberFormat.getInstance
    f.setMaximumFractionDigits(3)
    f
  }

  /**
   * Parses a capacity in GB, keeping at most 3 decimal places, into a capacity in MB.
   */
  def parseCapGbStringToMbInt(cap: String): Option[Int] = {
    try {
      // try to parse as floating point number (ignore result, just check it doesn't fail)
      cap.toDouble

      // we found a valid double, now discard any decimal places after 3
      val dp = cap.indexOf('.')
      // Extra decimals are cut off, not rounded: "1.23456" keeps "1.234", giving 1.234 * 1024 =
      // 1263.616, rounded to 1264 MB.
      val truncatedCap = {
        if (dp == -1) cap
        else cap.substring(0, math.min(dp+4, cap.length))
      }
      
      // now we can safely parse the capacity in GB as a double, multiply by 1024 and round to get capacity in MB
      Some((truncatedCap.toDouble * 1024).round.toInt)
    } catch {
      case e: NumberFormatException =>
        None
    }
  }
}
