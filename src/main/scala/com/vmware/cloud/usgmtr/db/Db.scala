package com.vmware.cloud.usgmtr.db

import java.sql._
import java.util.concurrent.{ScheduledThreadPoolExecutor, TimeUnit}

import com.vmware.cloud.usgmtr.commons.{Loggable, NamedThreadFactory}
import com.vmware.cloud.usgmtr.commons.umhealth.UmHealth
import com.vmware.cloud.usgmtr.schema.{RawSql, UmSchema}
import com.vmware.cloud.usgmtr.util.InitParams
import org.postgresql.util.PSQLException
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.adapters.PostgreSqlAdapter
import org.squeryl.internals.StatementWriter
import org.squeryl.{Session, SessionFactory}

import scala.collection.mutable
import scala.io.Source

object Db extends Loggable {
  val defaultDatabaseName = "usgmtr"
  var databaseName = defaultDatabaseName
  val openDBConnections: mutable.Set[Connection] = mutable.Set[Connection]()
  // a daemon thread, so that a program that initializes Db ends when its main does
  val sessionCleaner: ScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("DbSessionCleaner", daemon = true))

  /**
    * Sets up the session factory and schedules the cleanup of closed connections
    *
    * @param databaseName Name of the database to use
    */
  def initialize(databaseName: String = defaultDatabaseName) {
    Db.databaseName = databaseName

    Class.forName("org.postgresql.Driver")
    SessionFactory.concreteFactory = Some(createNewDbSession _)

    sessionCleaner.scheduleAtFixedRate(new Runnable {
      override def run(): Unit = cleanupClosedSessions()
    }, 0, InitParams.dbSessionsCleanupPeriod, TimeUnit.MINUTES)
  }

  def createNewDbSession(): Session = {
    val dbConnection: Connection = DriverManager.getConnection(Option(System.getenv("UM_DB_URL"))
      .getOrElse(connectionString(databaseName)), "", "")
    openDBConnections.synchronized {
      openDBConnections += dbConnection
      cleanupClosedSessions()
      val openDBcon = openDBConnections.size
      logDebug(s"Number of open DB connections: $openDBcon")
      if (openDBcon > InitParams.dbConnectionNumberLimit) {
        logError("Number of open DB connections is higher then dbConnectionNumberLimit value from the property." +
          s" Requesting UM restart. Has connections:$openDBcon")
        UmHealth.reportUmHealthError("ERR_DBC")
      }
    }
    Session.create(dbConnection, new CustomAdapter)
  }

  private def cleanupClosedSessions() = {
    openDBConnections.synchronized {
      openDBConnections.retain { c => !c.isClosed }
    }
  }

  /** generates the connection string */
  private def connectionString(databaseName: String) = s"jdbc:postgresql://localhost:5432/$databaseName?user=usgmtr"

  /**
    * Blocks until a connection to the database can be obtained
    *
    * @param maxRetries Maximum number of retries before giving up
    */
  def waitForDatabaseReady(maxRetries: Int = 100): Unit = {
    var retriesLeft = maxRetries
    while (retriesLeft >= 1) {
      try {
        createSchemaIfEmpty()
        transaction {
          UmSchema.providers.toList
        }
        return
      } catch {
        case e: PSQLException =>
          e.toString.toLowerCase match {
            case msg if msg.contains("connection refused") || msg.contains("is starting up") =>
              logInfo("Waiting for database management system")
            case _ =>
              logWarn(e.getMessage, e)
          }
          Thread.sleep(2000)
          retriesLeft -= 1
      }
    }
    throw new RuntimeException("Gave up waiting for database management system")
  }

  /**
    * On a database without tables, creates the tables of UmSchema and inserts the rows the
    * application expects (the resource seed.sql). The DDL is the one Squeryl prints for UmSchema,
    * each statement run once: UmSchema maps two tables (a table and a relation) to ReportSetLicenseSet.
    * On every database, then installs the functions and views of the reports (functions.sql).
    */
  def createSchemaIfEmpty(): Unit = transaction {
    val tables = RawSql.executeQuery(
      "select count(*) from information_schema.tables where table_schema = current_schema()", _.getInt(1))
    if (tables.head == 0) {
      logInfo(s"Creating the tables of database $databaseName")
      val ddl = mutable.LinkedHashSet[String]()
      UmSchema.printDdl(ddl += _)
      ddl.filterNot(_.startsWith("--")).foreach(RawSql.execute)
      RawSql.execute(resource("/seed.sql"))
    }
    // The functions and views the reports call, created or replaced at each start. Their bodies
    // hold semicolons, so the file goes to the driver whole.
    val statement = Session.currentSession.connection.createStatement()
    try statement.execute(resource("/functions.sql")) finally statement.close()
  }

  private def resource(name: String) = {
    val source = Source.fromInputStream(getClass.getResourceAsStream(name), "UTF-8")
    try source.mkString finally source.close()
  }
}

/** PostgreSQL adapter that sets a fetch size on query statements */
class CustomAdapter extends PostgreSqlAdapter {
  override def executeQuery(s: Session, sw: StatementWriter): (ResultSet, PreparedStatement) =
    exec(s, sw) { (params: Iterable[AnyRef]) =>
      var st = s.connection.prepareStatement(sw.statement)
      fillParamsInto(params, st)
      st.setFetchSize(10000)
      (st.executeQuery, st)
    }
}
