package com.vmware.cloud.usgmtr.commons

import com.vmware.util.Encryptor

/** Encryption of stored secrets (passwords, user names) with the key phrase and salt of the settings. */
trait Encryptable {
  def encrypt(plain: String, phrase: String, salt: String): String = Encryptor.encrypt(plain, phrase, salt)

  def decrypt(encrypted: String, phrase: String, salt: String): String = Encryptor.decrypt(encrypted, phrase, salt)
}
