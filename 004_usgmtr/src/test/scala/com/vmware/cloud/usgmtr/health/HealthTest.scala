package com.vmware.cloud.usgmtr.health

import java.sql.DriverManager

import org.junit.Assert._
import org.junit.{After, Before, Test}

import com.vmware.cloud.usgmtr.commons.umhealth.UmHealth
import com.vmware.cloud.usgmtr.db.DbTest

/** Runs on the PostgreSQL database that UM_DB_URL names (.ci/pg-start starts one). */
class HealthTest {
  // Registered again: another test (or the started application) may have registered its own processor since.
  @Before def registered(): Unit = { DbTest.ready; UmHealth.setUmHealthErrorProcessor(Health) }

  @After def clear(): Unit = Health.externalErrorCode = null

  @Test def okWhileTheDatabaseAnswersErrDbcWhileItRefuses(): Unit = {
    assertEquals("OK", Health.healthCheckErrorCode)
    val owner = DriverManager.getConnection(System.getenv("UM_DB_URL"))
    def limit(n: Int) = owner.createStatement.execute(s"alter database ${owner.getCatalog} connection limit $n")
    try {
      limit(0)
      assertEquals("ERR_DBC", Health.healthCheckErrorCode)
    } finally {
      limit(-1)
      owner.close()
    }
    assertEquals("OK", Health.healthCheckErrorCode)
  }

  @Test def anErrorReportedThroughUmHealthIsTheAnswerFromThenOn(): Unit = {
    UmHealth.reportUmHealthError("ERR_VCC")
    assertEquals("ERR_VCC", Health.healthCheckErrorCode)
    assertEquals("ERR_VCC", Health.healthCheckErrorCode)
  }
}
