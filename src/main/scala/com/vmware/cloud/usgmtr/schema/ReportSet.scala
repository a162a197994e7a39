/*
 * Reads report_set rows through the Squeryl UmSchema table, either one row by id or every row
 * sorted by ascending id.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode._

object ReportSet {
  /**
   * Opens no transaction of its own, so the caller must already be inside a Squeryl session.
   * Returns None when no row has this id.
   */
  def get(setId: Int): Option[ReportSet] =
    UmSchema.reportSets.where(r => {
      r.id === setId
    }).headOption // Report Set id is the only primary key

  def getAll: Seq[ReportSet] = {
    inTransaction {
      // toSeq runs the query before inTransaction closes the session.
      from(UmSchema.reportSets) (p =>
        select(p) orderBy(p.id asc)
      ).toSeq
    }
  }
}

/* report_set model object
*/
case class ReportSet(
                      id: Int,
                      name: String,
                      reportingDay: Int,
                      toVsppPortal: Boolean,
                      to: String,
                      from: String,
                      lastSent: Option[Timestamp]
                    ) extends KeyedEntity[Int]
