/*
 * Record of an exported report file; the millis of its date form the download link path.
 */
package com.vmware.cloud.usgmtr.comet

import org.scala_tools.time.Imports._
import com.vmware.cloud.usgmtr.report.ReportOptions

case class ReportFileEntry(filename: String, reportOptions: ReportOptions, date: DateTime)
