/*
 * Tests the database command-line programs. PasswordSetter runs through ProgramRun against its own
 * database, and the test types a password on a terminal. DbPlay runs in process with its Console
 * output captured, and the test checks the DDL it prints.
 */
package com.vmware.cloud.usgmtr.db

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

import com.vmware.cloud.usgmtr.db.ProgramRun._
import com.vmware.cloud.usgmtr.schema.User

class DbProgramsTest {
  @Test def passwordSetterMakesTheTypedPasswordTheAdminsOnly(): Unit = {
    // The test starts from one existing user row. Afterwards the only row is admin with role s, so
    // the old row was replaced.
    val url = database("cli_password", """insert into "User" values ('s', 'old-admin', 'x', 'y')""")
    val out = run(url, "com.vmware.cloud.usgmtr.db.PasswordSetter", Nil, "s3cret pw\n", terminal = true)
    assertTrue(out, out.contains("Password: "))
    assertEquals(List(List("admin", "s")), rows(url, """select username, role from "User""""))
    assertTrue(in(url)(User.exists("admin", "s3cret pw")))
    // A prefix of the typed line does not match, so the whole line before the newline is the
    // password.
    assertFalse(in(url)(User.exists("admin", "s3cret")))
  }

  @Test def dbPlayPrintsTheTablesOfTheSchema(): Unit = {
    DbTest.ready
    val out = new ByteArrayOutputStream
    Console.withOut(out)(DbPlay.main(Array()))
    val ddl = out.toString
    // The output must open with the header line, before the create table statements.
    assertTrue(ddl, ddl.startsWith("-- table declarations :\n"))
    for (table <- Seq("Provider", "VmHistory", "HostHistory", "Collection", "User"))
      assertTrue(table, ddl.contains(s"""create table "$table" ("""))
  }
}
