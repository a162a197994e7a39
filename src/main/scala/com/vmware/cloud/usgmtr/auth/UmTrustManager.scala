package com.vmware.cloud.usgmtr.auth

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
  * Our custom impl of X.509 Trust Manager that uses the default Trust Manager to perform validations but
  * also provides access to the raw certificate chain for use by client
  * @param tm the trust manager that performs the validations
  */
class UmTrustManager(tm:X509TrustManager) extends X509TrustManager {
  /**
   * Holds the chain from the most recent server check and is replaced on each call.
   */
  var chain = Array[X509Certificate]()

  override def checkClientTrusted(x509Certificates: Array[X509Certificate], authType: String): Unit = {
    // Client authentication is not supported
    throw new UnsupportedOperationException
  }

  override def checkServerTrusted(x509Certificates: Array[X509Certificate], authType: String): Unit = {
    // The chain is stored before validation, so it is still available when tm rejects the
    // certificate.
    chain = x509Certificates
    tm.checkServerTrusted(x509Certificates, authType)
  }

  override def getAcceptedIssuers(): Array[X509Certificate] = tm.getAcceptedIssuers
}
