package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import org.squeryl.PrimitiveTypeMode._

import com.vmware.util.Encryptor
import com.vmware.cloud.usgmtr.util.InitParams

/**
 * Each Licenser provides one or more vCloud Automation Center (vCAC) servers for
 * resource management. This class encapsulates vCAC server configuration.
 * @param id internal id
 * @param active true if this server is still participating in Usage Meter; false otherwise
 * @param host Licenser-generated server host name
 * @param userName vCenter admin username
 * @param password encrypted vCAC admin user password
 * @param cafeHost vCAC host name
 * @param solutionUser vCAC user who was given solution user privileges on vCenters associated with this vCAC
 * @param licenseNameId Licenser-generated serial number
 * @param changed record UTC time stamp of last update
 */
case class VcacServer(id: Int,
  active: Boolean,
  host: String,
  userName: String,
  password: String,
  cafeHost: String,
  solutionUser: String,
  licenseNameId: Int,
  changed: Timestamp) extends KeyedServer[VcacServer] {
  val table = UmSchema.vcacServers

  //
  // Encryption/Decryption functions
  //

  def encrypted = {
    // Returns a new copy and leaves this one as is, so call it only on a plaintext password, or it
    // is encrypted twice.
    this.copy(password = Encryptor.encrypt(password, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt))
  }

  def decrypted = {
    this.copy(password = decryptAndCatchFailure)
  }

  def activate(active: Boolean = true) = {
    // Matches by id only, so the other columns in the row are left unchanged.
    update(table) { t =>
      where(t.id === this.id).
        set(t.active := active)
    }
    // The returned instance keeps its old active value; only the stored row changes.
    this
  }

  /**
   * Keeps this instance's changed timestamp rather than taking a new one.
   */
  def apply(id: Int, host: String, userName: String, password: String, cafeHost: String, solutionUser: String, licenseNameId: Int): VcacServer = {
    // always start enabled
    VcacServer(id, true, host, userName, password, cafeHost, solutionUser, licenseNameId, changed)
  }
}
