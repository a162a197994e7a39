/*
 * Declares a case class holding one ReportFileEntry; two instances are equal when their entries
 * are equal.
 */
package com.vmware.cloud.usgmtr.comet

case class RenderReportFilename(entry: ReportFileEntry)
