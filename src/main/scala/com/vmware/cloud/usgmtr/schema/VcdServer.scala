/*
 * Represents a stored vCD server connection record in the vcdServers table. Its password can be
 * swapped for an encrypted or decrypted copy, and it can be flagged active or inactive in the
 * database. The companion's apply strips the "@System" suffix from the user name before building a
 * record, and userNameWithSystemSuffix adds it back.
 */
package com.vmware.cloud.usgmtr.schema

import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.util.Encryptor
import java.sql.Timestamp

import org.squeryl.PrimitiveTypeMode._

case class VcdServer(id: Int,
                     active: Boolean,
                     version: String,
                     serialNumber: String,
                     host: String,
                     port: Int,
                     userName: String,
                     password: String,
                     changed: Timestamp)
  extends KeyedServer[VcdServer] {

  // No-argument constructor with empty defaults
  def this() = this(id = 0,
    active = true,
    host = "",
    port = 0,
    version = "",
    serialNumber = "",
    userName = "",
    password = "",
    changed = TimeUtil.tsNow)

  override val table = UmSchema.vcdServers

  // replace clear password with the encrypted one
  override def encrypted: VcdServer = {
    // Returns a copy, so the receiver still holds the clear password.
    copy(password = Encryptor.encrypt(password, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt))
  }

  // replace encrypted password with a decrypted one
  override def decrypted: VcdServer = {
    copy(password = decryptAndCatchFailure)
  }

  override def activate(active: Boolean = true): VcdServer = {
    // Writes only the active column of the row with this id and returns this unchanged, so the
    // in-memory active field can differ from the stored value.
    update (table) (s => where (s.id === this.id) set (s.active := active))
    this
  }

}

object VcdServer {

  val sys = "@System"

  def apply(id: Int,
            version: String,
            serialNumber: String,
            host: String,
            port: Int,
            userName: String,
            password: String
           ) : VcdServer =
    new VcdServer(
      id = id,
      active = true,
      version = version,
      serialNumber = serialNumber,
      host = host,
      port = port,
      userName = userNameWithoutSystemSuffix(userName),
      password = password,
      changed = TimeUtil.tsNow
    )

  /**
   * Runs a fresh query on each call.
   */
  def fetchActive: Seq[VcdServer] = UmSchema.vcdServers.where(x => x.active === true).toSeq
  def fetchActiveDecrypted: Seq[VcdServer] = fetchActive.map(_.decrypted)

  def userNameWithSystemSuffix(userName: String) : String = {
    // Adds the suffix only once: "admin" becomes "admin@System", while "admin@System" stays as is.
    if (userName.endsWith(sys)) { userName } else { userName + sys }
  }

  private def userNameWithoutSystemSuffix(userName: String) : String = {
    // Example: "admin@System" becomes "admin", and names without the suffix pass through
    // unchanged.
    if (userName.endsWith(sys)) { userName.substring(0, userName.length - sys.length )} else { userName }
  }
}
