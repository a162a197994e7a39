/*
 * Builds an in-memory report from the options: a header in one of two formats, plus one titled
 * element per expanded definition, each applied to the same options.
 */
package com.vmware.cloud.usgmtr.report

import com.vmware.cloud.usgmtr.report.defs.AbstractReport

/**
 * Generates in-memory reports, one element per expanded report definition.
 */
object Reporting {

  def createSimpleReport(ro: ReportOptions): InMemoryReport = {
    // Right carries the JSON header when exportJson is set, and Left carries the TSV header
    // otherwise.
    InMemoryReport(
      if (ro.exportJson) Right(JsonReportHeader.build(ro)) else Left(TsvReportHeader.build(ro)),
      ro.repDef.expanded map { rd => createElement(rd.title, rd(ro)) })
  }

  private def createElement(title: String, report: AbstractReport): InMemoryReportElement =
    InMemoryReportElement(title, report.headings, report.rows, report.rightAlignedCols)

}
