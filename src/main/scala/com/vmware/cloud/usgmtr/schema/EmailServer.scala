/*
 * Holds mail server settings as a Squeryl entity, turns them into an EmailInfo for sending, and
 * encrypts or decrypts only the password using the key phrase and salt from InitParams.
 */
package com.vmware.cloud.usgmtr.schema

import com.vmware.cloud.usgmtr.commons.{ConnectionSecurity, EmailInfo, Encryptable}
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.util.Encryptor
import org.squeryl.KeyedEntity
import scalaz.Scalaz._

case class EmailServer(override val id: Int,
                       val server: Option[String],
                       val port: Int,
                       val connectionSecurity: ConnectionSecurity.Value,
                       val user: Option[String],
                       val password: Option[String]) extends KeyedEntity[Int] with Encryptable {

  /**
   * The no-argument constructor gives id 1, port 25, no connection security and no credentials.
   */
  def this() = this(1, None, 25, ConnectionSecurity.none, None, None)

  def createEmailInfo(from: String, to: String, cc: String): EmailInfo =
    // A missing server, user or password becomes an empty string through Scalaz ~, and
    // authentication is on only when both user and password exist.
    new EmailInfo(from, to, cc, ~server, port, connectionSecurity, user.isDefined && password.isDefined, ~user, ~password)

  def encrypted: EmailServer =
    password match {
      case Some(pw) => copy(password = Some(Encryptor.encrypt(pw, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt)))
      case _ => this
    }

  def decrypted: EmailServer =
    password match {
      case Some(pw) => copy(password = Some(Encryptor.decrypt(pw, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt)))
      case _ => this
    }
}
