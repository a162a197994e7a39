/*
 * Builds a vSAN cluster history table with one row per interval that VsanClusterIntervals fetches
 * for the report options. The options decide whether an anonymized customer column follows the
 * customer name. That extra column shifts every later position by one, so headings,
 * rightAlignedCols and rows must change together. When output is formatted, times, numbers and
 * feature flags print in a shorter, friendlier form.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.{ReportOptions, ReportRow}

import scalaz.Scalaz._

class VsanClusterHistoryReport(ro: ReportOptions)
    extends AbstractReport
    with CustomerSelection {
  override def shouldSendToVMware(): Boolean = ro.shouldSendToVMware
  override def shouldAddAnonymizedCustomerName(): Boolean = ro.addAnonymizedCustomerName

  def headings =
    if (shouldAddAnonymizedCustomerName)
      List(
        Headings.Customer,
        Headings.AnonymizedCustomer,
        Headings.VcHostIP,
        Headings.VsanClusterName,
        Headings.VsanLicenseName,
        Headings.VsanUsedMb,
        "From",
        "To",
        "interval",
        Headings.VsanDeDupFeature,
        Headings.VsanErasureCodingFeature,
        Headings.VsanStretchedCluster,
        Headings.VsanIopsLimitFeature
      )
    else
      List(
        Headings.Customer,
        Headings.VcHostIP,
        Headings.VsanClusterName,
        Headings.VsanLicenseName,
        Headings.VsanUsedMb,
        "From",
        "To",
        "interval",
        Headings.VsanDeDupFeature,
        Headings.VsanErasureCodingFeature,
        Headings.VsanStretchedCluster,
        Headings.VsanIopsLimitFeature
      )

  override def rightAlignedCols =
    // Positions count from zero in headings and pick out used MB, interval and the four feature
    // flags, skipping From and To.
    if (shouldAddAnonymizedCustomerName) Set(5, 8, 9, 10, 11, 12) else Set(4, 7, 8, 9, 10, 11)

  override def rows: Iterable[ReportRow] = {
    // Number formatting follows ro.formatted.
    implicit val fnum = fmtNum[Any](ro.formatted) _

    // Read once per rows call, so every row compares against the same year.
    val currentYear = org.scala_tools.time.Imports.DateTime.now.getYear

    val vsanClusterIntervals = new VsanClusterIntervals().fetch(ro)

    // Codes 1 to 3 map to tier abbreviations; any other code, including 0, shows "Other".
    def displayLic(lic: Int) = {
      lic match {
        case 1 => "Std"
        case 2 => "Adv"
        case 3 => "Ent"
        case _ => "Other"
      }
    }

    import org.joda.time.format.DateTimeFormat
    import org.scala_tools.time.Imports._
    def fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
    def fmtNoYear = DateTimeFormat.forPattern("MM-dd HH:mm:ss")

    // Omits the year for formatted output when it is the current one
    def fmtShort(time: DateTime) =
      // Unformatted output always keeps the year.
      if (time.getYear == currentYear && ro.formatted) fmtNoYear.print(time) else fmt.print(time)

    vsanClusterIntervals.map { i =>
      // The regex strips a leading "00:" or "00:00:", so "00:05:30" becomes "05:30". Flags print
      // ✔/- when formatted and Y/N otherwise.
      ReportRow(
        Seq(handleCustomerName(i.customer))
          ++ anonymizedCustomerNameSeq(i) ++
          Seq(
            getPropertyValue(i.vcHost),
            getPropertyValue(i.vsanCluster),
            displayLic(i.vsanLicense),
            fnum(i.vsanUsedMb),
            fmtShort(i.from),
            fmtShort(i.to),
            i.intervalFormatted.replaceAll(raw"^00\:(00\:)?", ""),
            i.deDup ? (ro.formatted ? "✔" | "Y") | (ro.formatted ? "-" | "N"),
            i.erasureCoding ? (ro.formatted ? "✔" | "Y") | (ro.formatted ? "-" | "N"),
            i.stretchedCluster ? (ro.formatted ? "✔" | "Y") | (ro.formatted ? "-" | "N"),
            i.iopsLimit ? (ro.formatted ? "✔" | "Y") | (ro.formatted ? "-" | "N")
          )
      )
    }
  }

  private def anonymizedCustomerNameSeq(i: VsanClusterIntervals#VsanClusterInterval): Seq[String] =
    // Nil leaves out the column entirely rather than leaving it blank.
    if (shouldAddAnonymizedCustomerName) Seq(obfuscateCustomerName(i.customer)) else Nil
}

object VsanClusterHistoryReport extends ReportDefinition {
  def title = "Cluster History"
  def id = 32
  def apply(ro: ReportOptions) = new VsanClusterHistoryReport(AbstractReport.reportOptionsAdjusted(ro))
  override def isJsonExportable = false
  override def containsCustomerName: Boolean = true
}
