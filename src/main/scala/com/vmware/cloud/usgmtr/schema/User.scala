/*
 * Creates and checks salted password records: apply stores a random 8-byte salt in Base64 with the
 * SHA-256 hash of salt plus password, and exists recomputes that hash from the stored salt.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.PrimitiveTypeMode._
import java.security.{MessageDigest,SecureRandom}
import org.apache.commons.codec.binary.Base64

object User {
  private val random = SecureRandom.getInstance("SHA1PRNG")

  def apply(username: String, role: String, password: String): User = {
    val salt = new Array[Byte](8)
    random.nextBytes(salt)
    new User(username, role, hash(password, salt), Base64.encodeBase64String(salt))
  }

  def exists(username: String, password: String): Boolean = {
    // Only the first user with role "s" is compared; with no such user the result is false
    // whatever the credentials.
    UmSchema.users.where(u => u.role === "s").headOption match {
      case Some(found) => username == found.username && found.password == hash(password, Base64.decodeBase64(found.salt.getBytes))
      case _ => false
    }
  }

  def deleteRole(role: String): Unit = UmSchema.users.deleteWhere(u => u.role === role)

  /**
   * The digest covers the salt bytes first, then the password bytes, so apply and exists must
   * share this order.
   */
  private def hash(password: String, salt: Array[Byte]): String = {
    val md = MessageDigest.getInstance("SHA-256")
    md.update(salt)
    Base64.encodeBase64String(md.digest(password.getBytes))
  }
}

case class User (username: String, role: String, password: String, salt: String)
