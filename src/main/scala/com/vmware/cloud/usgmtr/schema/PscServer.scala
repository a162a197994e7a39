/*
 * Stores a server host and port under an integer id with a creation time, through Squeryl. Lookup
 * runs in its own transaction, while writes choose insert or update by id.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.commons.TimeUtil
import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode.{transaction, _}

case class PscServer(id: Int,
                     host: String,
                     port: Int,
                     createTime: Timestamp) extends KeyedEntity[Int]

object PscServer {

   /**
    * Stamps createTime with the current time.
    */
   def apply(id: Int, host: String, port: Int): PscServer = new PscServer(id, host, port, TimeUtil.tsNow())

   def getPsc(id: Int): Option[PscServer] = {
      transaction {
         UmSchema.pscServers.where(s => s.id === id).headOption
      }
   }

   /**
    * A positive id updates the existing row, and zero or below inserts. Writes open no
    * transaction, so they need the caller's.
    */
   def addOrUpdate(server: PscServer): PscServer = {

      if (server.id > 0) {
         UmSchema.pscServers.update(server)
      } else {
         UmSchema.pscServers.insert(server)
      }

      server
   }
}
