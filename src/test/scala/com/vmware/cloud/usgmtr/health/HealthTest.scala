package com.vmware.cloud.usgmtr.health

import java.sql.DriverManager

import org.junit.Assert._
import org.junit.{After, Before, Test}

import com.vmware.cloud.usgmtr.commons.umhealth.UmHealth
import com.vmware.cloud.usgmtr.db.DbTest
import com.vmware.cloud.usgmtr.snippet.Browser

/** Runs on the PostgreSQL database that UM_DB_URL names (.ci/pg-start starts one). */
class HealthTest {
  /** The started application's answer at /api/health, as the appliance's watchdog asks it. */
  private def served: String = new Browser().get("/api/health").body

  // Registered again: another test (or the started application) may have registered its own processor since.
  @Before def registered(): Unit = { DbTest.ready; UmHealth.setUmHealthErrorProcessor(Health) }

  @After def clear(): Unit = Health.externalErrorCode = null

  @Test def okWhileTheDatabaseAnswersErrDbcWhileItRefuses(): Unit = {
    assertEquals("OK", served)
    val owner = DriverManager.getConnection(System.getenv("UM_DB_URL"))
    def limit(n: Int) = owner.createStatement.execute(s"alter database ${owner.getCatalog} connection limit $n")
    try {
      limit(0)
      assertEquals("ERR_DBC", served)
    } finally {
      limit(-1)
      owner.close()
    }
    assertEquals("OK", served)
  }

  @Test def anErrorReportedThroughUmHealthIsTheAnswerFromThenOn(): Unit = {
    UmHealth.reportUmHealthError("ERR_VCC")
    assertEquals("ERR_VCC", Health.healthCheckErrorCode)
    assertEquals("ERR_VCC", Health.healthCheckErrorCode)
  }
}
