package com.vmware.cloud.usgmtr.db

import java.io.File
import java.sql.{DriverManager, Statement}

import scala.io.Source

import org.junit.Assert._
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.{Session, SessionFactory}

/**
 * Runs a command-line program in a JVM of its own (UM_DB_URL names its database), on a database of
 * its own, which it creates on the cluster of the test database (.ci/pg-start).
 */
object ProgramRun {
  private def cluster = DbTest.url

  /** Creates the database `name` anew, with the application's tables and rows, then runs the statements in it; its URL. */
  def database(name: String, statements: String*): String = {
    withStatement(cluster) { st =>
      st.execute(s"""drop database if exists "$name"""")
      st.execute(s"""create database "$name"""")
    }
    val url = cluster.replaceFirst("/[^/?]*(\\?|$)", s"/$name$$1")
    in(url)(Db.createSchemaIfEmpty())
    withStatement(url)(st => statements.foreach(st.execute))
    url
  }

  /** Runs f in a transaction on the database at url. */
  def in[A](url: String)(f: => A): A = {
    val test = SessionFactory.concreteFactory
    SessionFactory.concreteFactory = Some(() => Session.create(DriverManager.getConnection(url), new CustomAdapter))
    try transaction(f) finally SessionFactory.concreteFactory = test
  }

  def withStatement[A](url: String)(f: Statement => A): A = {
    val c = DriverManager.getConnection(url)
    try f(c.createStatement()) finally c.close()
  }

  /** The rows the query gives, each a list of its columns as text. */
  def rows(url: String, sql: String): List[List[String]] = withStatement(url) { st =>
    val rs = st.executeQuery(sql)
    val n = rs.getMetaData.getColumnCount
    Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to n).map(r.getString).toList).toList
  }

  /**
   * Runs the program with UM_DB_URL=url and the input on its standard input, through a terminal
   * (script(1)) when it needs System.console; its output. It must end with exit code 0.
   */
  def run(url: String, mainClass: String, args: Seq[String], input: String = "", terminal: Boolean = false): String = {
    val java = Seq(new File(sys.props("java.home"), "bin/java").getPath, "--add-opens", "java.base/java.lang=ALL-UNNAMED",
      "-cp", sys.props("java.class.path"), mainClass) ++ args
    val command = if (terminal) Seq("script", "-qec", java.map("'" + _ + "'").mkString(" "), "/dev/null") else java
    val builder = new ProcessBuilder(command: _*).redirectErrorStream(true)
    builder.environment.put("UM_DB_URL", url)
    val process = builder.start()
    process.getOutputStream.write(input.getBytes)
    process.getOutputStream.close()
    val out = Source.fromInputStream(process.getInputStream).mkString
    assertEquals(out, 0, process.waitFor())
    out
  }
}
