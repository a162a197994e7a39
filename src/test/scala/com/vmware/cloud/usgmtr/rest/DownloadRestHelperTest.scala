/*
 * Tests the download routes of the REST helper the way a page's session calls them. The get helper
 * runs each request in its own new mock session, stores the given exported reports there, and
 * reads a streamed answer into its code, headers and UTF-8 text. The first test exports one report
 * as plain TSV, as JSON and as a zip, then fetches each by its time key. It also shows that a
 * session without the entry gets 404. The second test checks the tab-separated collection messages
 * of one month.
 */
package com.vmware.cloud.usgmtr.rest

import java.io.{ByteArrayInputStream, InputStream}
import java.util.zip.ZipInputStream

import net.liftweb.common.{Empty, Full}
import net.liftweb.http._
import net.liftweb.json.{JsonParser, JString}
import net.liftweb.mockweb.MockWeb
import net.liftweb.util.StringHelpers
import org.apache.commons.io.IOUtils
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

import com.vmware.cloud.usgmtr.comet.{ReportFileEntry, svDownloadableReports}
import com.vmware.cloud.usgmtr.commons.ServerType
import com.vmware.cloud.usgmtr.db.TestRows._
import com.vmware.cloud.usgmtr.report.{Exporter, ReportOptions}
import com.vmware.cloud.usgmtr.report.defs.ReportDefinitions
import com.vmware.cloud.usgmtr.schema._

/** The download routes, as a page of a session requests them. */
class DownloadRestHelperTest {
  /**
   * The exports' times derive from this, and each time in milliseconds is also the key in the
   * download URL.
   */
  private val march = new DateTime(2015, 3, 1, 0, 0)

  /** GET of url in a session that holds the exported reports; the code, the headers and the content. */
  private def get(url: String, exported: Seq[ReportFileEntry] = Nil): (Int, Map[String, String], String) =
    // A random 20-character session id gives each call its own session, so entries stored in one
    // call are invisible to the next.
    MockWeb.testS("http://localhost/" + url, Full(new LiftSession("", StringHelpers.randomString(20), Empty))) {
      // Called inside the mock session, so the entries belong to this session only; the last check
      // of the first test relies on that.
      svDownloadableReports(exported)
      // The helper applied to the request yields the boxed response; an empty box, meaning no
      // route matched, throws and fails the test.
      DownloadRestHelper(S.request.openOrThrowException("request"))().openOrThrowException("response") match {
        case r: StreamingResponse =>
          // The whole stream is read as UTF-8, and onEnd runs in finally even when reading fails.
          try { (r.code, r.headers.toMap, new String(IOUtils.toByteArray(r.data.asInstanceOf[InputStream]), "UTF-8")) }
          finally r.onEnd()
        // A non-streaming answer such as a not-found keeps only its code, with no headers and an
        // empty body.
        case r => (r.toResponse.code, Map(), "")
      }
    }

  @Test def anExportedReportIsDownloadedInItsFormatAsLongAsTheSessionKeepsIt(): Unit = rolledBack {
    // The nanoTime suffix keeps the server name unique between runs.
    val daas = UmSchema.desktoneServers.insert(DesktoneServer(0, true, "daas-" + System.nanoTime, "u", "p", 0, ts("2015-01-01 00:00:00")))
    UmSchema.desktoneMonths.insert(DesktoneMonth(0, daas.id, 2015, 3, Some("t1"), 5, 0))
    // as ReportRunner exports them and the Reports page lists them
    val exported = for ((json, zip, i) <- Seq((false, false, 0), (true, false, 1), (false, true, 2))) yield {
      val o = ReportOptions(ReportDefinitions.reportIdsToReports(26), startTime = march, endTime = march.plusMonths(1),
        export = true, exportJson = json, zipExport = zip)
      ReportFileEntry(Exporter.createExportReport(o, o.reportFileName), o, march.plusMillis(i))
    }
    // download(1) asks for report/export/ followed by march's milliseconds plus 1, which is the
    // JSON entry.
    def download(i: Int) = get("report/export/" + march.plusMillis(i).getMillis, exported)
    val tsvRow = "t1\tVMware Horizon DaaS Bundle - VDI Edition\tTotal Allocated Quota for VDI Connections\t5"

    val (code, headers, tsv) = download(0)
    assertEquals((200, "text/tab-separated-values", "attachment; filename=\"Horizon-DaaS-Tenants.tsv\""),
      (code, headers("Content-Type"), headers("Content-Disposition")))
    val lines = tsv.split("\n").toSeq
    // The filter keeps the report-type header, the column header and data rows, and drops the
    // other "#" comment lines.
    assertEquals(Seq("#Report Type: Horizon DaaS Tenants", "#Tenant\tProduct\tUnit of Measure\tUnits to be Reported", tsvRow),
      lines.filter(l => l.startsWith("#Report Type") || !l.startsWith("#") || l.startsWith("#Tenant")))
    assertTrue(lines.last.startsWith("#Message Authentication Code: "))
    // A second download gives the same text, so serving a file does not remove it.
    assertEquals(tsv, download(0)._3) // the file stays until the page deletes it

    val (_, jsonHeaders, json) = download(1)
    assertEquals("application/json", jsonHeaders("Content-Type"))
    // The tenant and units of the inserted month come back as JSON strings, "t1" and "5".
    val body = JsonParser.parse(json) \ "body"
    assertEquals(Seq(JString("t1"), JString("5")), Seq(body \ "tenant", body \ "unitsToBeReported"))

    val (_, zipHeaders, _) = download(2)
    assertEquals("attachment; filename=\"Horizon-DaaS-Tenants.zip\"", zipHeaders("Content-Disposition"))
    // The zip is read from the entry's file on disk, not from the response body.
    val zip = new ZipInputStream(new ByteArrayInputStream(IOUtils.toByteArray(new java.io.FileInputStream(exported(2).filename))))
    assertEquals("Horizon-DaaS-Tenants.tsv", zip.getNextEntry.getName)
    assertTrue(new String(IOUtils.toByteArray(zip), "UTF-8").contains(tsvRow))

    // A new session without entries gets 404 for a key that exists in another session.
    assertEquals(404, get("report/export/" + march.plusMillis(1).getMillis)._1) // another session's
  }

  @Test def collectionMessagesOfAMonthAreExportedTabSeparated(): Unit = rolledBack {
    // Only the March collection falls in the requested month; the April one is left out.
    for (time <- Seq("2015-03-04 01:00:00", "2015-04-01 00:00:00")) {
      val c = UmSchema.collections.insert(Collection(0, ts(time)))
      // The tab inside the message must not split a column; the export shows it as a space.
      UmSchema.collectionMsgs.insert(CollectionMsg(0, c.id, None, Some(ServerType.nsxServers.id), Some("nsx-1"), "No\tanswer"))
    }
    UmSchema.vcCollectionMsgs.insert(VcCollectionMsg(0, ts("2015-03-05 10:00:00"), ts("2015-03-05 12:00:00"), 3, "vc-1", "Login failed"))
    val (code, headers, text) = get("collectionMsg/export/2015/3")
    assertEquals((200, "attachment; filename=\"collectionMessages-2015-03.txt\""), (code, headers("Content-Disposition")))
    val t = (time: String) => VcCollectionMsg.fmtTime(ts(time))
    // The output has two sections, each under its own "#" header: collection messages with their
    // product name, then vCenter messages with first and last time and count.
    assertEquals(Seq("#Time\tProduct\tHostname\tMessage", s"${t("2015-03-04 01:00:00")}\tNSX\tnsx-1\tNo answer",
      "#First Time\tLast Time\tOccurrences\tHostname\tMessage",
      s"${t("2015-03-05 10:00:00")}\t${t("2015-03-05 12:00:00")}\t3\tvc-1\tLogin failed"), text.split("\n").toSeq)
  }
}
