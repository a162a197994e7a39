/*
 * Writes one report to a temporary file as JSON or tab-separated text, optionally inside a single
 * zip entry, and returns the file's path. createExportReport builds the report with formatting
 * turned off, opens the stream, gathers rows through getRows, then hands off to createJsonExport
 * or createTsvExport. The TSV path feeds the same strings it writes into one StringHmac, in write
 * order, and ends with a line carrying the resulting code. A shared mutable counter tallies
 * non-export runs that produced rows.
 */
package com.vmware.cloud.usgmtr.report

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.report.defs.AbstractReport
import com.vmware.cloud.usgmtr.util.Hmac
import com.vmware.cloud.usgmtr.util.StringHmac

import net.liftweb.json.JsonDSL._
import net.liftweb.json.JField
import net.liftweb.json.pretty
import net.liftweb.json.render

object Exporter extends Loggable {

  /**
   * Incremented only when rows exist and options.export is false; nothing in this object resets
   * it.
   */
  var nonEmptyReportsCount: Integer = 0

  def createExportReport(options: ReportOptions, filenameWithoutSuffix: String): String = {
    val optionsNoFormat = options.copy(formatted = false)
    val report = optionsNoFormat.repDef(optionsNoFormat)
    val filename = File.createTempFile("umexport", optionsNoFormat.outerFileSuffix).getPath
    val out = if (optionsNoFormat.zipExport) {
      // The anonymous subclass opens its only entry in its initializer, so every later write lands
      // inside that entry.
      new ZipOutputStream(new FileOutputStream(filename)) {
        putNextEntry(new ZipEntry(filenameWithoutSuffix + optionsNoFormat.innerFileSuffix))
      }
    } else {
      new FileOutputStream(filename)
    }

    try {
      val rows = getRows(report, optionsNoFormat)
      if(rows.size != 0 && !options.export) {
        nonEmptyReportsCount += 1
      }
      if (optionsNoFormat.exportJson) {
        createJsonExport(optionsNoFormat, out, report, rows)
      } else {
        createTsvExport(optionsNoFormat, out, report, rows)
      }
      out.close();
    } catch {
      // Any failure closes the stream quietly and deletes the partial temp file before rethrowing,
      // so no path to a half-written file is returned.
      case e: Throwable =>
        try { out.close() } catch { case _: Throwable => }
        new File(filename).delete()
        throw e
    }
    filename
  }

  def createJsonExport(options: ReportOptions, out: OutputStream, report: AbstractReport, rows: Iterable[ReportRow]): Unit = {
    val headings = report.headings.map(toJsonId(_))
    val json =
      ("header" -> JsonReportHeader.build(options)) ~
      ("body" -> rows.map(row => headings.zip(row.columns).map { case (h, c) => JField(h, c.toString) }))
    writeString(out, pretty(render(json)))
  }

  def createTsvExport(options: ReportOptions, out: OutputStream, report: AbstractReport, rows: Iterable[ReportRow]): Unit = {
    val sum = new StringHmac
    val text = TsvReportHeader.build(options)
    sum.updateMac(text)
    writeString(out, text)

    // For example, headings A and B give "#A\tB\n".
    val headingStr = report.headings.mkString("#", "\t", "\n")
    sum.updateMac(headingStr)
    writeString(out, headingStr)

    writeRows(sum, rows, out)
    writeHmac(out, sum)
  }

  private def getRows(report: AbstractReport, options: ReportOptions): Iterable[ReportRow] = {
    // Each super-report element contributes a one-column heading row, then its column-headings
    // row, then its own rows, flattened into one sequence.
    if(options.isSuperReport) {
      // reuse logic from Reporting
      Reporting.createSimpleReport(options).reportElements.flatMap( reportElem =>
         // Separate components in the super-report by their heading and column headings.
         Seq(ReportRow(Seq(reportElem.heading)), ReportRow(reportElem.colHeadings)) ++ reportElem.rows
      )
    } else {
      report.rows
    }
  }

  private def writeRows(sum: StringHmac, rows: Iterable[ReportRow], out: OutputStream): Unit = {
      rows.foreach (writeStringAndUpdateMac(out, sum) )
  }

  private def writeHmac(out: OutputStream, sum: Hmac): Unit = {
    writeString(out, "#" + ReportHeader.MAC + ": " + sum.code + "\n")
  }

  private def makeLine(cols: Iterable[Any]): String = cols.mkString("", "\t", "\n")

  private def writeString(out: OutputStream, str: String) {
    // getBytes uses the platform default charset.
    val bytes = str.getBytes
    out.write(bytes, 0, bytes.length)
  }

  private def writeStringAndUpdateMac(out: OutputStream, sum: StringHmac)(row: ReportRow) : Unit = {
    // Null rows are skipped for both output and MAC, keeping the two in step.
    if (row != null) {
      val s = makeLine(row.columns)
      writeString(out, s)
      sum.updateMac(s)
    }
  }

  /**
   * For example, "Total cpu hours" becomes "total" + "Cpu" + "Hours" = "totalCpuHours", then
   * non-letters are stripped; an empty heading throws at chars(0).
   */
  private def toJsonId(s : String): String = {
    def uncap(s: String) = {
      val chars = s.toCharArray
      chars(0) = chars(0).toLower
      new String(chars)
    }

    def capWord(words: List[String]): String =
      if (words.isEmpty) ""
      else words.head.capitalize + capWord(words.tail)

    val words = s.split(' ').toList
    val capped = uncap(words.head) + capWord(words.tail)
    capped.replaceAll("[^a-zA-Z]", "")
  }
}
