/*
 * Holds one process-wide dispatch Http client built on AsyncHttpClient, with timeouts fixed from
 * InitParams when the object first loads.
 */
package com.vmware.cloud.usgmtr.commons

import com.ning.http.client.AsyncHttpClientConfig.Builder
import com.vmware.cloud.usgmtr.util.InitParams
import com.ning.http.client.AsyncHttpClient
import dispatch.Http

object UmHttp {
  /**
   * The InitParams values are multiplied by 1000 for the millisecond setters, so a setting of 30
   * becomes 30000.
   */
  val HTTP_CONNECT_TIMEOUT = InitParams.productConnectionTimeout * 1000
  val HTTP_REQUEST_TIMEOUT = InitParams.productReadDataTimeout * 1000

  val httpClient = {
    val builder = new Builder
    builder.setRequestTimeoutInMs(HTTP_REQUEST_TIMEOUT).setConnectionTimeoutInMs(HTTP_CONNECT_TIMEOUT) // Timeout in milliseconds
    new Http(new AsyncHttpClient(builder.build()))
  }

  def Http: Http = httpClient
}
