/*
 * Builds a per-interval virtual machine history report: each row shows timing, power state,
 * memory, billing and bundle columns for one VM interval. The rows method fetches the intervals,
 * collects VM ids from a collection query, and gives those ids to a Bundler. An interval becomes a
 * row only when the bundler finds a bundle for its span; otherwise it yields null. The
 * anonymized-customer option adds one column after Customer, so headings, row values and
 * right-aligned indexes all shift together.
 */
package com.vmware.cloud.usgmtr.report.defs

import java.text.NumberFormat

import org.joda.time.format.DateTimeFormat
import org.scala_tools.time.Imports._

import com.vmware.cloud.usgmtr.report.{ReportRow, ReportOptions}
import com.vmware.cloud.usgmtr.schema.{RawSql, PowerStateAbbrev, PowerState, ConnectionState}

object VmHistoryReport extends ReportDefinition {
  /**
   * Options pass through reportOptionsAdjusted before the report is built.
   */
  def apply(ro: ReportOptions) = new VmHistoryReport(AbstractReport.reportOptionsAdjusted(ro))
  def title = "Virtual Machine History"
  def id = 21

  override def isJsonExportable: Boolean = false

  override def containsCustomerName: Boolean = true
}

class VmHistoryReport(ro: ReportOptions) extends AbstractReport
with CustomerSelection with BundleQueries {

  /**
   * The two lists differ only by the anonymized customer column in second place.
   */
  def headings = if (shouldAddAnonymizedCustomerName()) List(
    Headings.Customer, Headings.AnonymizedCustomer, Headings.Name, Headings.GuestHostname, Headings.VcAbbrev, Headings.VcHostIP, Headings.Mo,
    Headings.InstanceUuid, "From", "To", "Interval", "Power", Headings.RamMb, Headings.ReservedRamMb, Headings.BillingRamMb,
    Headings.BilledRamMbhShort, Headings.BundleShort, Headings.VropsShort, Headings.NsxShort, Headings.EsxiHostName, Headings.LicenseName)
  else List(
    Headings.Customer, Headings.Name, Headings.GuestHostname, Headings.VcAbbrev, Headings.VcHostIP, Headings.Mo,
    Headings.InstanceUuid, "From", "To", "Interval", "Power", Headings.RamMb, Headings.ReservedRamMb, Headings.BillingRamMb,
    Headings.BilledRamMbhShort, Headings.BundleShort, Headings.VropsShort, Headings.NsxShort, Headings.EsxiHostName, Headings.LicenseName)

  override def shouldSendToVMware(): Boolean = ro.shouldSendToVMware
  override def shouldAddAnonymizedCustomerName(): Boolean = ro.addAnonymizedCustomerName

  /**
   * The indexes shift by one when the anonymized column is present, so 3 becomes 4.
   */
  override def rightAlignedCols =  if (shouldAddAnonymizedCustomerName()) Set(4, 5, 9, 12, 13, 14, 15) else Set(3, 4, 8, 11, 12, 13, 14)

  /**
   * Code 0 shows "-", and any code not matched prints "?".
   */
  private def nsxVersion2String(nsxLicense: Int) = nsxLicense match {
    case 1 => "E"
    case 2 => "A"
    case 3 => "B"
    case 0 => "-"
    case _ => "?"
  }

  override def rows: Iterable[ReportRow] = {
    def fnum(num: Any) = fmtNum(ro.formatted)(num)

    val fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
    val fmtNoYear = DateTimeFormat.forPattern("MM-dd HH:mm:ss")
    val fmtMBH = NumberFormat.getInstance()
    fmtMBH.setMinimumFractionDigits(2)
    fmtMBH.setMaximumFractionDigits(2)

    def fnum2(num: Any) = fmtNum(ro.formatted, fmtMBH)(num)

    val currentYear = DateTime.now.getYear

    // The year is dropped only in formatted output for timestamps in the current year.
    def fmtShort(time: DateTime): String = {
      if (time.getYear == currentYear && ro.formatted) fmtNoYear.print(time) else fmt.print(time)
    }

    // The identity transform keeps each fetched interval as it is.
    val vmIntervals = new VmIntervals fetchWithTransformation(ro, (el: VmInterval) => el)

    val sqlVcops = getVcopsVmCollection(ro)
    // The vmId values are gathered into a set so duplicate ids collapse before the Bundler gets
    // them.
    val vcopsVmIds = RawSql.executeQuery(sqlVcops, _.getInt("vmId")).toSet

    val bundler = new Bundler(ro, vcopsVmIds)

    def rowFor(i: VmInterval) = {

      // Billed MBh and the bundle id are filled only for connected, powered-on intervals;
      // otherwise those cells are empty strings.
      val poweredOn = i.connState == ConnectionState.Connected && i.powerState == PowerState.On

      // Intervals without a customer name are skipped when a customer filter is set
      if ((!ro.customers.isEmpty || !ro.customerCountryCodes.isEmpty || !ro.customerPostalCodes.isEmpty) && i.customerName == "")
        null
      else {

      // The second element of the returned pair is an Option, and None drops the interval as a
      // null row. The same lookup runs again for the bundle column.
      if (bundler.bundleForSpan(spanFromInterval(i), 2)._2.isDefined) {
        // Formatted "To" cells gain an arrow when the interval continues. A leading "00:" is
        // stripped once or twice, so "00:00:42" becomes "42" and "00:05:10" becomes "05:10".
        // Reserved RAM is left blank when it is zero.
        new ReportRow(
          Seq(handleCustomerName(i.customerName)) ++ anonymizedCustomerNameSeq(i) ++ Seq(
            getPropertyValue(i.vcName),
            getPropertyValue(i.guestHostName),
            fnum(i.vcServerId),
            getPropertyValue(i.vcHostIP),
            i.vmMoId.replace("vm-", ""),
            i.vmInstanceUuid,
            fmtShort(i.from),
            fmtShort(i.to) + (if (i.continues && ro.formatted) "\u279c" else ""),
            i.intervalFormatted.replaceAll("^00\\:(00\\:)?", ""),
            PowerStateAbbrev(i.powerState),
            fnum(i.vmMemSize),
            if (i.vmMemRes != 0L) fnum(i.vmMemRes) else "",
            fnum(i.cappedBillMem),
            if (poweredOn) fnum2(i.billedVramMbh) else "",
            if (poweredOn) bundler.bundleForSpan(spanFromInterval(i), 2)._2.get.map(_.id).getOrElse("") else "",
            if (i.vrops) {
              // Formatted output shows a check mark; plain output shows Y.
              if (ro.formatted) "\u2714\ufe0e" else "Y"
            } else {
              // A VM without vrops shows "-" when formatted and N otherwise.
              if (ro.formatted) "-" else "N"
            },
            nsxVersion2String(i.nsx),
            getPropertyValue(i.hostName),
            i.licenseName
          ))
      } else null
      }
    }

    // Skipped intervals stay in the result as null entries.
    vmIntervals map rowFor
  }

  /**
   * Returns Nil when the option is off, so rows keep the same width as the headings.
   */
  private def anonymizedCustomerNameSeq(i: VmInterval): Seq[String] =
    if (shouldAddAnonymizedCustomerName())
      Seq(obfuscateCustomerName(i.customerName))
    else
      Nil

}
