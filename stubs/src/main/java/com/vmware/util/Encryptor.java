// Stand-in for the maker's com.vmware.util.Encryptor (not served by any registry). Real AES
// encryption through javax.crypto: the key is derived from the phrase and salt with
// PBKDF2-HMAC-SHA256, each text gets a random IV, and the result is Base64(IV + ciphertext).
package com.vmware.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Encryptor {
  private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
  private static final int IV_LENGTH = 16;
  private static final SecureRandom RANDOM = new SecureRandom();

  private Encryptor() {}

  /** Null and empty texts are returned unchanged. */
  public static String encrypt(String plain, String phrase, String salt) {
    if (plain == null || plain.isEmpty()) {
      return plain;
    }
    try {
      byte[] iv = new byte[IV_LENGTH];
      RANDOM.nextBytes(iv);
      byte[] enc = cipher(Cipher.ENCRYPT_MODE, phrase, salt, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
      byte[] out = Arrays.copyOf(iv, IV_LENGTH + enc.length);
      System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
      return Base64.getEncoder().encodeToString(out);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Encryption failed", e);
    }
  }

  /** Throws IllegalArgumentException when the text was not made by encrypt with the same phrase and salt. */
  public static String decrypt(String encrypted, String phrase, String salt) {
    if (encrypted == null || encrypted.isEmpty()) {
      return encrypted;
    }
    try {
      byte[] in = Base64.getDecoder().decode(encrypted);
      if (in.length <= IV_LENGTH) {
        throw new IllegalArgumentException("Not an encrypted text");
      }
      Cipher c = cipher(Cipher.DECRYPT_MODE, phrase, salt, Arrays.copyOf(in, IV_LENGTH));
      return new String(c.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("Decryption failed", e);
    }
  }

  private static Cipher cipher(int mode, String phrase, String salt, byte[] iv) throws GeneralSecurityException {
    PBEKeySpec spec = new PBEKeySpec(phrase.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 128);
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    Cipher c = Cipher.getInstance(TRANSFORMATION);
    c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return c;
  }
}
