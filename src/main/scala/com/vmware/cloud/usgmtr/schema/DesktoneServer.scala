/*
 * Holds server connection records stored through Squeryl, with passwords encrypted under the key
 * phrase and salt from InitParams. The companion loads active or inactive rows, optionally
 * decrypting them, and keeps a process-wide set of delete listeners that each instance can fire.
 * The update methods write only the database row matching this id, never the instance's own
 * fields.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.util.Encryptor
import org.squeryl.PrimitiveTypeMode._

case class DesktoneServer(id: Int,
                          active: Boolean,
                          host: String,
                          userName: String,
                          password: String,
                          sessionModels: Int,
                          changed: Timestamp)
    extends KeyedServer[DesktoneServer] {

  val table = UmSchema.desktoneServers

  /**
   * Returns a copy, so the receiver keeps its plaintext password.
   */
  def encrypted =
    this.copy(password = Encryptor.encrypt(this.password,
                                           InitParams.encryptionKeyPhrase,
                                           InitParams.encryptionKeySalt))
  def decrypted = this.copy(password = this.decryptAndCatchFailure)

  def activate(active: Boolean = true) = {
    // The returned instance still carries its old active value; only the stored row changes.
    update(table)(s => where(s.id === id) set (s.active := active))
    this
  }

  /**
   * Encrypts the plaintext before storing it, and leaves this instance's password field as it was.
   */
  def updatePasswordInDatabase(passwordPlaintext: String) {
    update(table)(
        s =>
          where(s.id === id) set
          (s.password := encrypt(passwordPlaintext,
                                 InitParams.encryptionKeyPhrase,
                                 InitParams.encryptionKeySalt)))
  }

  def notifyDeleteListeners() {
    DesktoneServer.notifyDeleteListeners(this)
  }
}

object DesktoneServer {
  type DeleteListener = (DesktoneServer => Unit)

  def apply(id: Int,
            host: String,
            userName: String,
            password: String,
            sessionModel: Int): DesktoneServer =
    // New records start active, with changed set to the current time.
    new DesktoneServer(id, true, host, userName, password, sessionModel, TimeUtil.tsNow)

  def apply(): DesktoneServer =
    new DesktoneServer(0, true, "", "", "", 0, TimeUtil.tsNow)

  /**
   * This is a plain string comparison, so "4.2" passes and "4.0" fails.
   */
  def versionSupportsMonitoring(version: String): Boolean = {
    // We support version from 4.1 onwards
    version >= "4.1"
  }

  def fetchActive =
    UmSchema.desktoneServers.where(s => s.active === true).toSeq

  def fetchActiveDecrypted = fetchActive map { _.decrypted }

  def fetchInactive =
    UmSchema.desktoneServers.where(s => s.active === false).toSeq

  def fetchInactiveDecrypted = fetchInactive map { _.decrypted }

  /**
   * Being a Set, adding the same function value twice keeps one entry.
   */
  private var deleteListeners = Set[DeleteListener]()

  def addDeleteListener(listener: DeleteListener) {
    deleteListeners += listener
  }

  /**
   * Listeners run in the set's iteration order, which need not match the order they were added in.
   */
  def notifyDeleteListeners(desktoneServer: DesktoneServer) {
    deleteListeners foreach { listener =>
      listener(desktoneServer)
    }
  }
}
