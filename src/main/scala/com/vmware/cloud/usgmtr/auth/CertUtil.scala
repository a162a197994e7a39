package com.vmware.cloud.usgmtr.auth

import java.io.{File, BufferedOutputStream, FileOutputStream, FileInputStream}
import java.security.cert.{CertificateException, X509Certificate}
import java.security.{KeyStore, MessageDigest}
import javax.net.ssl._
import java.net.{InetSocketAddress, Socket, ConnectException, SocketException, SocketTimeoutException}
import javax.net.ssl.HttpsURLConnection._

import org.apache.commons.lang.exception.ExceptionUtils

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.util.KeyStoreUtil._


/**
 * Utility for handling SSL certificates, so that products can be reached over HTTPS without manual import of
 * certificates.
 */
object CertUtil extends Loggable {

  val CertFilename = ENCRYPTION_DIR + File.separator + "certs"
  val ks = KeyStore.getInstance(KeyStore.getDefaultType)
  val passphrase = "changeit"

  private var x509trustmgr: X509TrustManager = null

  /**
   * Check to see if a certificate exists for host in the system trust store. We also check that the host is reachable.
   * @param host  IP or hostname
   * @param port  SSL port of the host
   * @return  Left with an error message, Right(None) if the certificate is already trusted, else Right(Some(certificate))
   */
  def checkCert(host: String, port: Int): Either[String, Option[X509Certificate]] = {
    logInfo("Checking certificate of " + host + ":" + port)

    // Now set up an SSL "socket factory" to test connectivity and read certificates
    val context = SSLContext.getInstance("TLS")
    val umtrustmgr = getTrustManager
    context.init(null, Array[TrustManager](umtrustmgr), null)
    val factory = context.getSocketFactory

    try {
      // Make sure we can connect before prompting user about accepting certificate.
      testConn(host,port)

      val socket: SSLSocket = factory.createSocket(host, port).asInstanceOf[SSLSocket]
      socket.setSoTimeout(InitParams.productConnectionTimeout * 1000)
      try {
        logInfo("Start SSL handshake")
        socket.startHandshake()
        logInfo("Certificate(s) already trusted")
        return Right(None)
      } catch {
        case e: Throwable => e match {
          case _ @ (_ : SSLException | _ : CertificateException) =>
            var rootCause = ExceptionUtils.getRootCause(e)
            if (rootCause == null) rootCause = e
            if ((rootCause.getClass.getName == "sun.security.provider.certpath.SunCertPathBuilderException") || (rootCause.isInstanceOf[java.security.SignatureException])) {
              logInfo("Product added and new certificate encountered.")
            }
            else {
              logWarn(e.getMessage, e)
              return Left(e.getMessage)
            }
          case se: SocketException => {
            val msg = se.toString + " -- Make sure you select a port with SSL"
            logWarn(msg, se)
            return Left(msg)
          }
          case _ => throw e
        }
      }
      finally {
        socket.close()
      }
    }
    catch {
      case ce: ConnectException => {
        val msg = noCon(ce.toString, host, port)
        logWarn(msg, ce)
        return Left(msg)
      }
      case sto: SocketTimeoutException => {
        val msg = noCon("Connection timed out", host, port)
        logWarn(msg, sto)
        return Left(msg)
      }
      case e: Exception => {
        val msg = "Unexpected exception: " + e.toString
        logWarn(msg, e)
        return Left(msg)
      }
    }
    val chain = umtrustmgr.chain
    if (chain.isEmpty) {
      val msg = "Could not obtain certificate"
      logWarn(msg)
      return Left(msg)
    }

    logInfo("Server sent " + chain.length + " certificate(s)")

    // Did our custom trust manager do the job for us already (i.e. certificate is already trusted)?
    val issuers = x509trustmgr.getAcceptedIssuers
    val certificate = chain(0)
    if (!issuers.contains(certificate)) {
      logInfo("Certificate is not in trusted key store")
      Right(Some(certificate))
    } else {
      Right(None)
    }
  }

  /**
   * Accept the certificate arg
   *
   * @param cert  Certificate to accept
   * @param host  Host corresponding to that certificate
   */
  def saveCert(cert: X509Certificate, host: String): Boolean = {
    // Add the certificate to our trust store under an alias corresponding to host
    logInfo("Saving certificate in UM trust store for " + host)
    val alias = host + "-" + System.currentTimeMillis()
    try {
      ks.setCertificateEntry(alias, cert)
      saveKeystore()
      // the default trust (HttpsURLConnection: the products' REST clients) takes the certificate now
      attachTrustManager()
    }
    catch {
      case e: Exception => {
        logDebug(e.getMessage + "\n" + e.getStackTraceString)
        return false
      }
    }
    true
  }

  /**
   * Helper for dumping out digests for X509 certificates.
   *
   * @param algorithm  Algorithm to use when computing the hash (e.g. "SHA256", "SHA1", "MD5"...)
   * @return String result of the hashing operation
   */
  def getDigest(certificate: X509Certificate, algorithm: String): String = {
    val digest = MessageDigest.getInstance(algorithm)
    digest.digest(certificate.getEncoded()).map("%02x".format(_)).mkString(":")
  }

  /**
   * Helper routine for serializing our Java KeyStore
   */
  def saveKeystore(filename: String = CertFilename, keyStore: KeyStore = ks) {
    val out = new BufferedOutputStream(new FileOutputStream(filename))
    try keyStore.store(out, passphrase.toCharArray)
    finally out.close()

    loadKeystore()
  }

  def loadKeystore() {
    var file = new File(CertFilename)
    if (!file.exists) {
      val dir = new File(new File(System.getProperty("java.home"), "lib"), "security")
      file = new File(dir, "jssecacerts")
      if (!file.exists) {
        file = new File(dir, "cacerts")
      }
    }

    val in = new FileInputStream(file)
    try ks.load(in, passphrase.toCharArray)
    finally in.close()
  }

  def initKeyStore() {
    // One-time initialization of keystore. Only really need to load keystore for default Java certificates.
    // (we call saveKeystore to physically create the files)
    loadKeystore()
    saveKeystore()   // this also loads
  }

  /**
   * Initialize and return a trust manager wrapping the default X509 trust manager for our key store.
   * @return UmTrustManager
   */
  def getTrustManager: UmTrustManager = {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(ks)
    x509trustmgr = tmf.getTrustManagers()(0).asInstanceOf[X509TrustManager]
    val umtrustmgr = new UmTrustManager(x509trustmgr)
    umtrustmgr
  }

  /**
   * Some messages can be cleaned up and made f-r-i-e-n-d-l-y.
   *
   * @param msg  Message to clean up.
   * @return String
   */
  def translateBadCertMsg(msg: String): String = {
    if (msg.contains("unable to find valid certification path to requested target") || msg.contains("Signature does not match")) {
      "The host certificate doesn't match the certificate you accepted (or you haven\u2019t yet accepted the certificate). " +
        "Please see the Manage Page Products Tab."
    }
    else {
      msg
    }
  }

  /**
   * Set javax.net.ssl.SSLSocketFactory default instance with a custom TrustManager.
   *
   */
  def attachTrustManager() {
    val managers = Array[TrustManager](getTrustManager)
    val sc = SSLContext.getInstance("TLS")


    //Sets the timeout on cached SSL sessions. Zero means sessions won't expire.
    sc.getServerSessionContext().setSessionTimeout(0)

    sc.init(null, managers, null)

    setDefaultSSLSocketFactory(sc.getSocketFactory)
  }

  def disableHostnameVerification() {
    //Disable hostname verification
    setDefaultHostnameVerifier(new HostnameVerifier {
      def verify(hostname: String, session: SSLSession): Boolean = true
    })
  }

  // ********************************************************************************************************

  private def testConn(host: String, port: Int) {
    // Make sure we can connect before prompting user about accepting certificate.
    val s = new Socket
    s.connect(new InetSocketAddress(host, port), 10000 /*ms*/)
    s.close()
  }

  private def noCon(msg: String, host: String, port: Int): String = {
    "Unable to connect with " + host + " on port " + port + ": " + msg
  }
}
