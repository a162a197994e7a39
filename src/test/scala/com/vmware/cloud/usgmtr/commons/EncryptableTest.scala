/*
 * Checks Encryptable through an anonymous instance, using a key phrase and a salt. A value must
 * round-trip without showing its plain text, and the same input must encrypt differently each
 * time. An empty string must pass through both ways, and a different salt must be rejected.
 */
package com.vmware.cloud.usgmtr.commons

import org.junit.Assert._
import org.junit.Test

class EncryptableTest {
  private val secrets = new Encryptable {}

  @Test def roundTripGivesThePlainTextBackAndHidesIt(): Unit = {
    val enc = secrets.encrypt("s3cret pässword", "phrase", "salt")
    assertFalse(enc.contains("s3cret"))
    assertEquals("s3cret pässword", secrets.decrypt(enc, "phrase", "salt"))
    // Since ciphertexts differ on every call, equal secrets cannot be found by comparing encrypted
    // values.
    assertNotEquals("the same text encrypts differently each time", enc, secrets.encrypt("s3cret pässword", "phrase", "salt"))
  }

  @Test def emptyStaysEmpty(): Unit = {
    // ProxySettings reads a missing user name as "" and decrypts it
    assertEquals("", secrets.encrypt("", "phrase", "salt"))
    assertEquals("", secrets.decrypt("", "phrase", "salt"))
  }

  @Test(expected = classOf[IllegalArgumentException])
  def anotherKeyCannotDecrypt(): Unit =
    // Decrypting with another salt throws IllegalArgumentException instead of returning text.
    secrets.decrypt(secrets.encrypt("secret", "phrase", "salt"), "phrase", "other salt")
}
