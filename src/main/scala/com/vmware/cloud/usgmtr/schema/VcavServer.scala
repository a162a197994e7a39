/*
 * Holds a server's host, port and credentials as a row of vcavServers, converting the password
 * with the key phrase and salt from InitParams and setting the row's active flag.
 */
package com.vmware.cloud.usgmtr.schema

import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.util.Encryptor
import org.squeryl.PrimitiveTypeMode._
import java.sql.Timestamp
import com.vmware.cloud.usgmtr.util.InitParams

case class VcavServer(id: Int, active: Boolean, host: String,
                      port: Int, userName: String, password: String,
                      version: String, changed: Timestamp) extends KeyedServer[VcavServer] {
  val table = vcavServers

  def encrypted: VcavServer = this.copy(password = Encryptor.
    encrypt(password
      , InitParams.encryptionKeyPhrase
      , InitParams.encryptionKeySalt))

  def decrypted: VcavServer = this.copy(password = decryptAndCatchFailure)

  /**
   * Updates only the row matching this id and returns this object unchanged, so its active field
   * keeps its prior value.
   */
  def activate(active: Boolean = true): VcavServer = {
    update(table)(t => where(t.id === this.id) set (t.active := active))
    this
  }
}

object VcavServer {
  def fetchInactive: Seq[VcavServer] = vcavServers.where(_.active === false).toSeq
  /**
   * Decrypts the password of every row whose active flag is false.
   */
  def fetchInactiveDecrypted: Seq[VcavServer] = fetchInactive map (_.decrypted)
}
