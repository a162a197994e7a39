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
      val from = new Timestamp(DateTime.now.withDayOfMonth(1).withTimeAtStartOfDay.getMillis)
      hostHistory(h, license("VMware vSphere 6 Enterprise Plus"), from)
      vmHistory(vm(vcServer), h, from)
    }
  }
}

/** J24: a report browsed in the page and exported to a file. */
class ReportsTest {
  @Test def theVmHistoryIsBrowsedAndExported(): Unit = {
    val page = WebApp.admin().get("/reports")
    page.change("reportType", "Virtual Machine History")
    page.ajax("browse")
    val report = page.cometUntil("ESXi Host Name")
    val vmName = transaction(com.vmware.cloud.usgmtr.schema.UmSchema.vms.single.vcName)
    assertTrue(report.text, report.text.contains(vmName))
    page.ajax("export")
    assertTrue(page.cometUntil("report/export/").text.contains("Delete All Completed Reports"))
  }
}
