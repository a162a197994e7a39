/*
 * Holds a report in memory as a heading, either plain text or a JSON object, followed by tables
 * with headings, column titles and rows.
 */
package com.vmware.cloud.usgmtr.report

import net.liftweb.json.JsonAST.JObject

case class InMemoryReport(
  headingBlock: Either[String, JObject],
  reportElements: Seq[InMemoryReportElement]
)

case class InMemoryReportElement(
  heading: String,
  colHeadings: List[String],
  rows: Iterable[ReportRow],
  rightAlignedCols: Set[Int] = Set()
)

/**
 * asTsv joins each column's string form with tabs, giving one line with no trailing newline.
 */
case class ReportRow(columns: Iterable[Any]) { def asTsv = columns.mkString("\t") }
