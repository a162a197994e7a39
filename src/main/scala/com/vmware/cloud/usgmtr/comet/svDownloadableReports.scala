/*
 * Per-session list of completed report files, kept in step with ReportCometActor's entries.
 */
package com.vmware.cloud.usgmtr.comet

import net.liftweb._
import http._

object svDownloadableReports extends SessionVar[Seq[ReportFileEntry]](Nil)
