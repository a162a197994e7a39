/*
 * Sets up the database connection, then prints the schema's DDL inside a transaction.
 */
package com.vmware.cloud.usgmtr.db

import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.schema.UmSchema

object DbPlay {
  def main(args: Array[String]): Unit = {
    Db.initialize()
    transaction(UmSchema.printDdl)
  }
}
