package com.vmware.cloud.usgmtr.rest

import java.io.File

import com.vmware.cloud.usgmtr.report.{Exporter, ReportOptions}
import net.liftweb.http.StreamingResponse

/** A report exported to a file (Exporter) and sent as its download. */
object ReportStreamingResponse {
  def create(options: ReportOptions): StreamingResponse =
    ExportingRestHelper.fileResponse(new File(Exporter.createExportReport(options, options.reportFileName)),
      options.reportFileName + options.outerFileSuffix, options.contentType)
}
