/*
 * Keeps a Java KeyStore in a file named vrcafecerts under KeyStoreUtil.ENCRYPTION_DIR and serves
 * it through the ICertificateStore interface. The constructor loads the file, or creates an empty
 * one if it is missing. Reads go only to the in-memory KeyStore, while every import or delete
 * rewrites the whole file through saveKs. Each instance reads the file once, when it is built.
 */
package com.vmware.cloud.usgmtr.collect.vcac

import java.io.{BufferedOutputStream, File, FileInputStream, FileOutputStream}
import java.security.{KeyStore, PrivateKey}
import java.security.cert.X509Certificate
import java.util

import com.vmware.util.KeyStoreUtil
import com.vmware.vcac.platform.security.ICertificateStore

import scala.collection.JavaConverters._

class CafeCertManager extends ICertificateStore {
  private val ks = KeyStore.getInstance(KeyStore.getDefaultType)
  private val certpass = "changeit".toCharArray
  private val certFile = KeyStoreUtil.ENCRYPTION_DIR + File.separator + "vrcafecerts"

  // Runs during construction, after the fields above are set; moved above them, it would see null
  // fields.
  loadKs()

  private def loadKs(): Unit = {
    val ksfile = new File(certFile)
    ksfile.exists() match {
      case true =>
        val in = new FileInputStream(ksfile)
        try ks.load(in, certpass) finally in.close()
      case false =>
        // A KeyStore must be loaded before use, and loading from null makes it empty; storing it
        // right away means later instances find the file.
        ks.load(null, certpass)
        val out = new BufferedOutputStream(new FileOutputStream(ksfile))
        ks.store(out, certpass)
        out.close()
    }
  }

  private def saveKs(): Unit = {
    val out = new BufferedOutputStream(new FileOutputStream(certFile))
    ks.store(out, certpass)
    out.close()
  }

  override def deleteCertificate(s: String): Unit = {
    ks.deleteEntry(s)
    saveKs()
  }

  override def getPrivateKey(s: String): PrivateKey = {
    // Gives null for a missing alias or a certificate-only entry, since neither passes the
    // PrivateKey check below.
    val key = ks.getKey(s, certpass)
    if (key.isInstanceOf[PrivateKey]) {
      key.asInstanceOf[PrivateKey]
    } else null
  }

  override def getCertificateChain(s: String): util.List[X509Certificate] = {
    ks.getCertificateChain(s).map(x => x.asInstanceOf[X509Certificate]).toList.asJava
  }

  override def getCertificate(s: String): X509Certificate = {
    ks.getCertificate(s).asInstanceOf[X509Certificate]
  }

  override def importCertificate(s: String, x509Certificate: X509Certificate, privateKey: PrivateKey): Unit = {
    // The key is protected with the same password as the keystore, which is what getPrivateKey
    // passes when reading it back; its chain is just this one certificate.
    ks.setKeyEntry(s, privateKey, certpass, Array(x509Certificate))
    saveKs()
  }

  override def importCertificate(s: String, x509Certificate: X509Certificate): Unit = {
    ks.setCertificateEntry(s, x509Certificate)
    saveKs()
  }
}
