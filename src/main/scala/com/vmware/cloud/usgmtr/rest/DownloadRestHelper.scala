/*
 * Serves two GET downloads. A report is looked up in the session's list of exported reports by its
 * export time in milliseconds, and its file is streamed and kept. A month's collection messages
 * are written as tab-separated text by writeCollectionMsgs, inside a database transaction, into a
 * temporary file that export streams and then deletes.
 */
package com.vmware.cloud.usgmtr.rest

import java.io.{File, OutputStream}

import net.liftweb.http._
import net.liftweb.util.Helpers.{AsInt, AsLong}
import org.joda.time.DateTime
import org.squeryl.PrimitiveTypeMode.inTransaction

import com.vmware.cloud.usgmtr.comet.svDownloadableReports
import com.vmware.cloud.usgmtr.db.Collections
import com.vmware.cloud.usgmtr.schema.VcCollectionMsg

/**
 * The downloads the pages link to: `report/export/<millis>`, a report the session exported (the
 * Reports page's list of completed reports, kept until they are deleted there), and
 * `collectionMsg/export/<year>/<month>`, that month's collection messages as the Monitor page shows
 * them, tab-separated.
 */
object DownloadRestHelper extends ExportingRestHelper {
  serve {
    // If several entries share the millisecond value, find takes the first. An entry whose file is
    // gone from disk is filtered out and answers as not found.
    case Req("report" :: "export" :: AsLong(millis) :: Nil, _, GetRequest) =>
      svDownloadableReports.is.find(_.date.getMillis == millis).map(e => new File(e.filename) -> e.reportOptions)
        .filter(_._1.isFile) match {
        // keep = true because the file stays listed for the session and may be downloaded again.
        case Some((file, o)) => ExportingRestHelper.fileResponse(file, o.reportFileName + o.outerFileSuffix, o.contentType, keep = true)
        case None => NotFoundResponse("No such report: it was deleted or belongs to another session")
      }

    // The guard turns away months outside 1 to 12 before DateTime could throw, and such paths
    // match no case. The year is not checked. Month 3 is written as 03 in the filename.
    case Req("collectionMsg" :: "export" :: AsInt(year) :: AsInt(month) :: Nil, _, GetRequest) if month >= 1 && month <= 12 =>
      export(f"collectionMessages-$year-$month%02d", out => inTransaction(writeCollectionMsgs(new DateTime(year, month, 1, 0, 0), out)))
  }

  private def writeCollectionMsgs(month: DateTime, out: OutputStream): Unit = {
    val collections = new Collections(month)
    // Each value's toString has runs of tabs, CRs and LFs collapsed to one space, so a message can
    // never split a row or shift a column. Values are joined by tabs, ended with a newline and
    // encoded as UTF-8.
    def line(cols: Any*) = out.write(cols.map(_.toString.replaceAll("[\t\r\n]+", " ")).mkString("", "\t", "\n").getBytes("UTF-8"))
    line("#Time", "Product", "Hostname", "Message")
    // First section: one row per message of every collection. The collection's start is handed to
    // fmtTime.
    for (c <- collections.collectionsWithMsgs; m <- c.msgs)
      line(m.fmtTime(Some(c.collection.start)), m.fmtProduct, m.host.getOrElse(""), m.message)
    // Second section, after its own '#' header: each vCenter message with its first and last time
    // and its occurrence count.
    line("#First Time", "Last Time", "Occurrences", "Hostname", "Message")
    for (m <- collections.vcCollectionMsgs)
      line(VcCollectionMsg.fmtTime(m.firstTime), VcCollectionMsg.fmtTime(m.lastTime), m.occurs, m.host, m.message)
  }
}
