// Stand-in for the maker's com.vmware.util.KeyStoreUtil (not served by any registry): generates
// secret keys and stores them in a key store file with java.security. ENCRYPTION_DIR is the
// system property um.encryption.dir, else ~/.usgmtr/encryption; it is created when missing.
package com.vmware.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class KeyStoreUtil {
  public static final String ENCRYPTION_DIR = System.getProperty("um.encryption.dir",
      System.getProperty("user.home") + File.separator + ".usgmtr" + File.separator + "encryption");

  static {
    new File(ENCRYPTION_DIR).mkdirs();
  }

  private KeyStoreUtil() {}

  public static SecretKey generateKey(String algorithm) throws GeneralSecurityException {
    return KeyGenerator.getInstance(algorithm).generateKey();
  }

  /** Writes a new PKCS12 key store at path holding key under alias. */
  public static void store(SecretKey key, String path, String alias, String storePassword, String keyPassword)
      throws GeneralSecurityException, IOException {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, storePassword.toCharArray());
    ks.setEntry(alias, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(keyPassword.toCharArray()));
    new File(path).getAbsoluteFile().getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(path)) {
      ks.store(out, storePassword.toCharArray());
    }
  }
}
