/*
 * Models a row of the vcopsServers table: factories build a new active record stamped with the
 * current time, a query loads inactive rows, and copies swap the password between plain and
 * encrypted form.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.util.Encryptor
import org.squeryl.PrimitiveTypeMode._

object VcopsServer {
  /**
   * Builds a placeholder with id 0, active set, empty strings and license id 0.
   */
  def apply(): VcopsServer = VcopsServer(0, true, "", "", 0, "", "", TimeUtil.tsNow)

  def apply(host: String, version: String, licenseNameId: Int, userName: String, password: String): VcopsServer = {
    VcopsServer(0, true, host, version, licenseNameId, userName, password, TimeUtil.tsNow)
  }

  def fetchInactive: Seq[VcopsServer] = {
    // Squeryl's === builds the SQL condition active = false, so the filtering runs in the
    // database.
    UmSchema.vcopsServers.where(t => t.active === false).toSeq
  }

  def fetchInactiveDecrypted(): Seq[VcopsServer] = {
    fetchInactive.map(_.decrypted)
  }
}

case class VcopsServer(id: Int,
                       active: Boolean,
                       host: String,
                       version: String,
                       licenseNameId: Int,
                       userName: String,
                       password: String,
                       changed: Timestamp) extends KeyedServer[VcopsServer] {

  /**
   * Lazy, so the vcVcops relation lookup runs only on first access.
   */
  lazy val vcServers = UmSchema.vcVcops.right(this)

  override val table = UmSchema.vcopsServers

  def encrypted: VcopsServer = {
    // Returns a copy; this instance keeps its password as it was.
    copy(password = Encryptor.encrypt(password, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt))
  }

  def decrypted: VcopsServer = {
    copy(password = decryptAndCatchFailure)
  }

  def activate(active: Boolean = true): VcopsServer = {
    logInfo(s"in active method updating vrops server $host and id $id in database setting the active column to $active")
    // Squeryl returns the count of rows changed, logged as the code; this is returned unchanged,
    // so its active field still holds the earlier value.
    val code = update(table)(t => where(t.id === id) set (t.active := active))
    logInfo(s"in active method updated vrops server $host and id $id in database setting the active column to $active and the return code is $code")
    this
  }
}
