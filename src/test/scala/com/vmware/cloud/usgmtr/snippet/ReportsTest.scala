/*
 * Seeds one VM running on one licensed host since the start of the current month. The test then
 * browses the Virtual Machine History report on the Reports page and exports it. Results arrive
 * through the page's comet updates, so each step waits with cometUntil for text that the step
 * produces.
 */
package com.vmware.cloud.usgmtr.snippet

import java.sql.Timestamp

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.db.TestRows._

object ReportsTest {
  @BeforeClass def start(): Unit = {
    WebApp.freshDatabase()
    transaction {
      val vcServer = vc()
      val h = host(vcServer)
      // This is midnight on day 1 of the current month; for example, a run on the 17th starts both
      // histories on the 1st at 00:00.
      val from = new Timestamp(DateTime.now.withDayOfMonth(1).withTimeAtStartOfDay.getMillis)
      hostHistory(h, license("VMware vSphere 6 Enterprise Plus"), from)
      vmHistory(vm(vcServer), h, from)
    }
  }
}

/** J24: a report browsed in the page, exported to a file and downloaded. */
class ReportsTest {
  @Test def theVmHistoryIsBrowsedAndExported(): Unit = {
    val page = WebApp.admin().get("/reports")
    page.change("reportType", "Virtual Machine History")
    page.ajax("browse")
    // Waits for the report's header column to appear in a comet update.
    val report = page.cometUntil("ESXi Host Name")
    val vmName = transaction(com.vmware.cloud.usgmtr.schema.UmSchema.vms.single.vcName)
    assertTrue(report.text, report.text.contains(vmName))
    page.ajax("export")
    val listed = page.cometUntil("report/export/")
    assertTrue(listed.text.contains("Delete All Completed Reports"))
    val file = page.browser.get("/" + """report/export/\d+""".r.findFirstIn(listed.body).get) // the session's download
    assertEquals((200, "text/tab-separated-values"), (file.status, file.contentType))
    assertTrue(file.body, file.body.contains("#Report Type: Virtual Machine History") && file.body.contains(vmName))
  }
}
