/*
 * Makes sure an AES key store exists under the encryption directory, generating it only when
 * absent, then copies it to the caller's context path if no file is there yet.
 */
package com.vmware.cloud.usgmtr.crypt

import java.io.File

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.util.KeyStoreUtil

object KeyStore extends Loggable {
  val AES_KEY_ALGORITHM = "AES"

  def createKeyStoreIfNeeded(contextPath: String) = {
    import scala.sys.process._
    val permanentPath = KeyStoreUtil.ENCRYPTION_DIR + File.separator + "defaultks"
    if (!new File(permanentPath).exists) {
      val key = KeyStoreUtil.generateKey(AES_KEY_ALGORITHM)
      logInfo("Generated keystore")
      KeyStoreUtil.store(key, permanentPath, "aesCryptor", "<KEYSTORE_PASSWORD>", "<KEYSTORE_PASSWORD>")
      logInfo(s"Stored keystore: $permanentPath")
    }
    // The path is built by plain concatenation, so contextPath must already end with a separator.
    val webappClassesPath = contextPath + "defaultks"
    if(!new File(webappClassesPath).exists) {
      val cmdSeq = Seq("cp", permanentPath, webappClassesPath)
      // A nonzero exit status is only logged, so the method still returns normally when the copy
      // fails.
      val i = cmdSeq !
      val msg = i match {
        case 0 => "keystore copied to " + webappClassesPath
        case _ => s"keystore copy (${cmdSeq.mkString(" ")}) failed: $i"
      }
      logInfo(msg)
    }
  }
}
