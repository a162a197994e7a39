package com.vmware.cloud.usgmtr.schema

import com.vmware.cloud.usgmtr.commons.Encryptable
import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.cloud.usgmtr.util.InitParams
import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode._

/**
 * DB Object for 'provider' table where portal password is encrypted
 *
 */
case class Provider(id: Int,
                    company: String,
                    contact: String,
                    phone: String,
                    email: String,
                    partnerId: String,
                    contractNum: String,
                    siteId: String,
                    portalUserName: String,
                    portalPassword: String) extends KeyedEntity[Int] with Encryptable {

  /**
   * Checks that the mandatory portal fields are filled in
   *
   * @return true if all mandatory info is present
   */
  def hasRequiredPortalData: Boolean = {
    // Only empty strings fail this check; whitespace-only values count as filled in.
    Seq(partnerId, contractNum, portalUserName, portalPassword).forall(!_.isEmpty)
  }
}

/**
 * This object performs simple operations for fetching provider information
 */
object Provider {

  /**
   * Fetches the latest provider info
   *
   * @return provider object if available
   */
  def get(): Option[Provider] = {
    inTransaction {
      // The highest id counts as the latest provider; only one row is fetched, and an empty table
      // yields None.
      from(providers)(p => select(p) orderBy (p.id desc)).page(0, 1).headOption map { p =>
        // The stored password is encrypted, so callers receive a copy with the plaintext password.
        p.copy(portalPassword = p.decrypt(p.portalPassword, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt))
      }
    }
  }

  /**
   * Fetches all provider instances
   *
   * @return sequence of providers
   */
  def getAll: Seq[Provider] = {
    inTransaction {
      from(providers)(p => select(p) orderBy (p.id asc)) map { p =>
        // Each row is decrypted the same way as in get, so every returned provider holds a
        // plaintext password.
        p.copy(portalPassword = p.decrypt(p.portalPassword, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt))
      } toSeq
    }
  }

  /**
   * An empty provider object
   *
   * @return empty object with all fields blank
   */
  val empty: Provider = Provider(0, "", "", "", "", "", "", "", "", "")

}
