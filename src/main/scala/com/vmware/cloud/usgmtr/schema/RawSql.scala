/*
 * Runs raw SQL on the current Squeryl session's JDBC connection, with each call inside
 * inTransaction. Every method makes its own Statement and closes it in a finally block. The query
 * methods turn rows into values with a caller's function that reads the cursor's current row.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.ResultSet

import scala.collection.mutable.ListBuffer

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.util.InitParams
import org.squeryl.PrimitiveTypeMode.inTransaction
import org.squeryl.Session

object RawSql
  extends Loggable {
  /**
   * hasNext advances the cursor, so each next must follow exactly one hasNext; toList keeps that
   * order.
   */
  private class ResultSetIterator[A](rs: ResultSet, fn: (ResultSet) => A) extends scala.collection.Iterator[A] {
    def hasNext = rs.next()

    def next() = fn(rs)
  }

  def execute[A](sql: String): Unit = {
    inTransaction {
      val stmt = Session.currentSession.connection.createStatement()
      try {
        // Statements run in text order; "a; ;b" splits into "a", "", "b", and the empty piece is
        // dropped.
        sql.split(";").map(_.trim).withFilter(_.nonEmpty).foreach(stmt.execute)
      } finally {
        if (!stmt.isClosed) {
          stmt.close()
        }
      }
    }
  }

  def executeQuery[A](sql: String, fn: (ResultSet) => A): Seq[A] = {
    inTransaction {
      val stmt = Session.currentSession.connection.createStatement()
      try {
        val begin = System.currentTimeMillis()
        val rs = stmt.executeQuery(sql)
        logTrace(s"Executing $sql took ${System.currentTimeMillis() - begin} milliseconds.")
        // Rows are copied into a List before the result set closes, because fn reads the live
        // cursor.
        val m = new ResultSetIterator[A](rs, fn).toList
        rs.close()
        logTrace("Successfully executed.")
        return m
      } finally {
        if (!stmt.isClosed) {
          stmt.close()
        }
      }
    }
  }

  /** Runs the query with autocommit off and the configured fetch size, rolling back on failure.
    * fn - Contains the business logic which will be executed for every row in the result set.
    */
  def executeQueryAndApplyFunctionToElements[A](sql: String, fn: (ResultSet) => Seq[A]): Seq[A] = {
    inTransaction {
      val connection = Session.currentSession.connection
      // The prior autocommit mode is saved so that the finally block can restore it.
      val autoCommit = connection.getAutoCommit()
      connection.setAutoCommit(false)
      val stmt = connection.createStatement()
      try {
        stmt.setFetchSize(InitParams.dbResultSetFetchSize)
        val startTime = System.currentTimeMillis
        val rs = stmt.executeQuery(sql)
        logDebug(s"Executing query took ${System.currentTimeMillis - startTime}ms\n; SQL=$sql")
        val list = new ListBuffer[A]()
        while (rs.next()) {
          // A row may add zero or several elements, appended in row order.
          list ++= fn(rs)
        }
        rs.close()
        connection.commit()
        return list
      } catch {
        case ex: Exception => {
          // The caller still receives the original exception after the rollback.
          connection.rollback()
          throw ex
        }
      }
      finally {
        if (!stmt.isClosed()) {
          stmt.close()
        }
        connection.setAutoCommit(autoCommit)
      }
    }
  }
}
