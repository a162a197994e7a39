/*
 * Tests the admin pages on a fresh database through WebApp's browser: the collection monitor,
 * confirmed deletion of old data, log levels on the support page, and the developer page's
 * redirect. Deletion runs in the background, so one test polls the background messages until the
 * finished message appears.
 */
package com.vmware.cloud.usgmtr.snippet

import java.sql.Timestamp

import org.apache.log4j.{Level, Logger}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.MainMsgCollector
import com.vmware.cloud.usgmtr.commons.AppInfo
import com.vmware.cloud.usgmtr.db.TestRows._
import com.vmware.cloud.usgmtr.schema._

object AdminPagesTest {
  /**
   * As a method of the companion object, JUnit sees it as static and runs it once before this
   * class's tests.
   */
  @BeforeClass def start(): Unit = WebApp.freshDatabase()
}

/** J27-J33: collection monitor, deletion of old data, support, developer page and titles. */
class AdminPagesTest {
  @Test def theMonitorShowsTheMonthsCollectionsAndTheirMessages(): Unit = {
    // The first of the current month at 10:05; the monitor prints this as "1 10:05".
    val day = DateTime.now.withDayOfMonth(1).withTime(10, 5, 0, 0)
    transaction {
      val c = UmSchema.collections.insert(Collection(day))
      UmSchema.collectionMsgs.insert(new CollectionMsg().copy(collectionId = c.id, time = Some(new Timestamp(day.getMillis)),
        host = Some("vc.local"), message = "Login failed"))
    }
    val text = WebApp.admin().get("/monitor").text
    assertTrue(text, text.contains("1 10:05") && text.contains("vc.local") && text.contains("Login failed"))
  }

  @Test def oldDataIsDeletedOnlyOnceConfirmed(): Unit = {
    val old = transaction {
      val v = vc()
      val h = host(v)
      // History from 2001 is older than the 365 days given to the deletion form.
      vmHistory(vm(v), h, ts("2001-01-01 00:00:00"), ts("2001-01-02 00:00:00"))
    }
    val b = WebApp.admin()
    assertTrue(b.get("/database").ajax("deleteOldButton").body.contains("deleteOldData"))
    val page = b.get("/deleteOldData")
    // Any answer other than "Confirm" must leave the data; the one-second wait comes before
    // checking that nothing was deleted.
    page.ajax("submit", "ageInDays" -> "365", "confirm" -> "no")
    Thread.sleep(1000)
    assertTrue(transaction(UmSchema.vmHistories.lookup(old.id)).isDefined)
    page.ajax("submit", "ageInDays" -> "365", "confirm" -> "Confirm")
    // Polls up to 100 times at 100 ms, about ten seconds, for the background job's finished
    // message.
    for (_ <- 1 to 100 if !MainMsgCollector.bgMsgList.messages.exists(_.message == "Deleting old data is finished"))
      Thread.sleep(100)
    assertEquals(None, transaction(UmSchema.vmHistories.lookup(old.id)))
  }

  @Test def supportSetsTheLogLevelsAndShowsTheRuntime(): Unit = {
    val root = Logger.getRootLogger.getLevel
    // The root level is saved and restored in finally so later tests keep their logging.
    try {
      val page = WebApp.admin().get("/support")
      assertTrue(page.text.contains("Input arguments:"))
      assertTrue(page.text.contains("Version: " + AppInfo.title))
      page.change("level", "Debug")
      assertEquals(Level.DEBUG, Logger.getRootLogger.getLevel)
      // level_3rdParty sets the logback root logger, which is separate from the log4j root checked
      // above.
      page.change("level_3rdParty", "Warn")
      assertEquals(ch.qos.logback.classic.Level.WARN,
        org.slf4j.LoggerFactory.getLogger("ROOT").asInstanceOf[ch.qos.logback.classic.Logger].getLevel)
    } finally Logger.getRootLogger.setLevel(root)
  }

  @Test def theDeveloperPageIsOnlyForDevelopmentMode(): Unit =
    // Outside development mode, a request for /developer ends on /manage.
    assertEquals("/manage", WebApp.admin().get("/developer").path)
}
