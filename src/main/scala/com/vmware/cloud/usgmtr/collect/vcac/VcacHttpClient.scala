/*
 * Sends NTLM-authenticated HTTP GET requests and returns the status code together with the body as
 * text. For each call, getResponse builds a fresh client through buildHttpClient. That client
 * combines the NT credentials, a socket factory from SecureSSLSocketFactory and a retry handler.
 * The client is closed when the call ends, even when an exception is thrown. The socket factory
 * pairs an SSL context set up with CertUtil's trust manager with the library's default hostname
 * verifier.
 */
package com.vmware.cloud.usgmtr.collect.vcac

import java.io.{IOException, InterruptedIOException, StringWriter}
import java.net.{ConnectException, URI, UnknownHostException}
import java.util

import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.collect.vcac.SecureSSLSocketFactory._
import com.vmware.cloud.usgmtr.commons.{Loggable, UmHttp}
import javax.net.ssl.{HostnameVerifier, SSLContext, SSLException}
import org.apache.commons.io.IOUtils
import org.apache.http.auth.{AuthScope, NTCredentials}
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.{HttpGet, HttpRequestBase}
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.impl.client.{BasicCredentialsProvider, HttpClients}
import org.apache.http.protocol.HttpContext
import org.apache.http.client.HttpRequestRetryHandler

/**
 * The three fields go unchanged into NTCredentials, with an empty workstation argument.
 */
case class VcacHttpClient(username: String, password: String, domain: String) extends Loggable {
  /**
   * Returns (statusCode, body), and the body stays empty when the response has no entity, e.g.
   * (204, ""). Exceptions from URI parsing or execution propagate after the client is closed.
   */
  def getResponse(request: String): (Int, String) = {
    var output = ""
    var httpclient: org.apache.http.impl.client.CloseableHttpClient = null
    var statusCode = 0

    try {
      logInfo("Received request for vcac: " + request)
      httpclient = buildHttpClient
      // NTLM is preferred over other schemes the server offers. Waiting for a pooled connection
      // and connecting share one timeout, while reading uses the request timeout.
      val config = RequestConfig.custom()
        .setTargetPreferredAuthSchemes(util.Arrays.asList( "NTLM"))
        .setConnectTimeout(UmHttp.HTTP_CONNECT_TIMEOUT)
        .setConnectionRequestTimeout(UmHttp.HTTP_CONNECT_TIMEOUT)
        .setSocketTimeout(UmHttp.HTTP_REQUEST_TIMEOUT)
        .build

      val httpBase: HttpRequestBase = new HttpGet(new URI(request))
      httpBase.setConfig(config)

      // make the request
      val response = httpclient.execute(httpBase)
      statusCode = response.getStatusLine.getStatusCode

      val entity = response.getEntity

      if (entity != null) {
        try {
          // The whole content is read into memory before the response is closed.
          val writer = new StringWriter
          IOUtils.copy(entity.getContent, writer)
          output = writer.toString
        } finally response.close()
      }
    } finally if (httpclient != null) httpclient.close()

    (statusCode, output)
  }

  def buildHttpClient: org.apache.http.impl.client.CloseableHttpClient = {
    val credsProvider = new BasicCredentialsProvider
    // With AuthScope.ANY, these credentials answer a challenge from any host, port or realm.
    credsProvider.setCredentials(AuthScope.ANY, new NTCredentials(username, password, "", domain))

    HttpClients.custom
      .setDefaultCredentialsProvider(credsProvider)
      .setSSLSocketFactory(getSocketFactory)
      .setRetryHandler(buildRetryHandler)
      .build
  }

  def buildRetryHandler: HttpRequestRetryHandler = {
    val retryHandler = new HttpRequestRetryHandler {
      val MAX_RETRY_COUNT: Int = 3

      override def retryRequest(exception: IOException, executionCount: Int, context: HttpContext): Boolean = {
        if (executionCount >= MAX_RETRY_COUNT) { // Do not retry if over max retry count
          return false
        }

        var handler = exception match {
          case _: InterruptedIOException => 0 // Timeout
          case _: UnknownHostException => 1 // Unknown host
          case _: ConnectException => 1 // Connection refused
          case _: SSLException => 1 // SSL handshake exception
          case _ => 0
        }

        false
      }
    }

    retryHandler
  }
}

object SecureSSLSocketFactory {
  def getSocketFactory: SSLConnectionSocketFactory = {
    val ctx = SSLContext.getInstance("SSL")
    // Null key managers mean no client certificate is presented, and a null SecureRandom leaves
    // the choice to the platform default.
    ctx.init(null, Array(CertUtil.getTrustManager), null)

    val verifier: HostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier
    new SSLConnectionSocketFactory(ctx, verifier)
  }
}
