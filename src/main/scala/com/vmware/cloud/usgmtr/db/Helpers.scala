/*
 * Mixin for database code that logs any failure through Loggable and rethrows the same exception.
 */
package com.vmware.cloud.usgmtr.db

import java.sql.SQLException

import scalaz.Scalaz._

import com.vmware.cloud.usgmtr.commons.Loggable

trait Helpers extends Loggable {
  // Runs the code, logging any failure before rethrowing it
  protected def trySql[A](code: => A) = {
    val msg = "Database operation failed"
    try {
      code
    } catch {
      case e: SQLException => { 
        // SQLExceptions can chain a more specific cause, so that one is logged when present,
        // otherwise the exception itself.
        logError(msg, Option(e.getNextException()) | e)
        throw e
      }
      case e: Exception => {
        logError(msg, e)
        throw e
      }
    }
  }
}
