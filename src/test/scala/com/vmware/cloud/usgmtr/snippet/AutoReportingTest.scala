/*
 * Tests the automatic reporting page. It checks that a report set is saved only with a name and at
 * least one report, that the saved set can then be deleted, and that an immediate send reports a
 * missing email server.
 */
package com.vmware.cloud.usgmtr.snippet

import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.report.defs.ReportDefinitions
import com.vmware.cloud.usgmtr.schema._

object AutoReportingTest {
  /**
   * Each run starts from an empty database, so single and isEmpty below see only this test's rows.
   */
  @BeforeClass def start(): Unit = WebApp.freshDatabase()
}

/** J25-J26: report sets emailed monthly, and the submission of the usage reports now. */
class AutoReportingTest {
  @Test def aReportSetIsSavedWhenItsFieldsAreValidAndDeleted(): Unit = {
    val b = WebApp.admin()
    val page = b.get("/autoReporting")
    // An empty name and no chosen report must give both errors and save nothing.
    val errors = page.ajax("argSave <input>", "name" -> "", "from" -> "um@example.org", "to" -> "me@example.org").text
    assertTrue(errors, errors.contains("Name must be present.") && errors.contains("Choose one or more reports before saving."))
    page.ajax("argSave <input>", "name" -> "Monthly", "reportingDay" -> "5", "from" -> "um@example.org", "to" -> "me@example.org",
      "~Virtual Machine History" -> "true")
    val set = transaction(UmSchema.reportSets.single)
    assertEquals(("Monthly", 5, "me@example.org"), (set.name, set.reportingDay, set.to))
    assertEquals(List(ReportDefinitions.forTitle("Virtual Machine History").get.id),
      transaction(UmSchema.reportSetReports.map(_.reportId).toList))
    // The delete runs on a newly loaded page that lists the saved set.
    b.get("/autoReporting").ajax("delete")
    assertTrue(transaction(UmSchema.reportSets.isEmpty))
  }

  /** J26, and J4: the answer comes in the page's status messages. */
  @Test def submittingNowNeedsTheEmailServer(): Unit = {
    val page = WebApp.admin().get("/autoReporting")
    // With no email server configured in the fresh database, the answer arrives later as a comet
    // status message, which cometUntil waits for.
    page.ajax("argSendReport <input>")
    val msg = "Automatic reports needs the following information configured on the Manage Page: email server"
    assertTrue(page.cometUntil(msg).text.contains(msg))
  }
}
