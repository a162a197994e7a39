/*
 * Declares a case class wrapping one InMemoryReport, which pattern matching can extract as im.
 */
package com.vmware.cloud.usgmtr.comet
import com.vmware.cloud.usgmtr.report.InMemoryReport

case class RenderReport(im: InMemoryReport)
