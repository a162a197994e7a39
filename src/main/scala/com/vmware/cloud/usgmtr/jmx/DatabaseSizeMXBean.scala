/*
 * Reports the size of the connected PostgreSQL database over JMX by running pg_database_size
 * inside a Squeryl transaction. The value is -1 when the query returns no row or when any
 * exception is caught and logged.
 */
package com.vmware.cloud.usgmtr.jmx

import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.db.Db

trait DatabaseSizeMXBean {
  def getDatabaseSizeInBytes: Long
}

/**
  * DatabaseSize implementation with JMX
  */
case class DatabaseSize() extends DatabaseSizeMXBean with Loggable {

  def getDatabaseSizeInBytes: Long = try {
    inTransaction {
      val stmt = org.squeryl.Session.currentSession.connection.prepareStatement("SELECT pg_database_size(?) As fulldbsize;")
      try {
        // the database the connection reached (UM_DB_URL may name another than Db.databaseName)
        stmt.setString(1, stmt.getConnection.getCatalog)
        val rs = stmt.executeQuery;
        val databaseSizeInBytes: Long = if (rs.next) {
          rs.getLong("fulldbsize");
        } else -1L
        databaseSizeInBytes
      } finally {
        // Closing in finally releases the statement even when the query throws; the outer catch
        // still turns that into -1.
        stmt.close
      }
    }
  } catch {
    case e: Exception =>
      logError(e.getMessage, e)
      -1L
  }
}
