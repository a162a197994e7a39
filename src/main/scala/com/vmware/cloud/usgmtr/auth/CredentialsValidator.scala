package com.vmware.cloud.usgmtr.auth

import java.util.concurrent.TimeoutException

import com.vmware.cloud.usgmtr.commons.{Loggable, UmHttp}

import com.vmware.cloud.usgmtr.commons.UmHttp.Http
import dispatch._
import dispatch.{Req, as, enrichFuture, implyRequestHandlerTuple, url}
import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import com.ning.http.client.{RequestBuilder, Response}

object CredentialsValidator extends Loggable {

  /**
    * Tests login credentials against NSX Manager.
    *
    * @param nsxHost     NSX Manager hostname.
    * @param nsxPort     NSX Manager Port.
    * @param nsxUsername NSX Manager username.
    * @param nsxPassword NSX Manager password.
    * @return either a Right(msg) or a Left(errorMsg).
    */
  def loginNsx(nsxHost: String, nsxPort: Int, nsxUsername: String, nsxPassword: String): Either[String, String] = {
    val urlString = s"https://$nsxHost:$nsxPort/api/2.0/services/vcconfig"
    logInfo(s"Calling $urlString")
    val req: Req = url(urlString).as_!(nsxUsername, nsxPassword)

    // Call NSX Manager API using the credentials to validate
    try {
      // OK turns any non-2xx status into a StatusCode failure and either makes it a Left; only 403
      // counts as bad credentials. Await throws TimeoutException after HTTP_CONNECT_TIMEOUT
      // seconds, handled below.
      Await.result(Http(req OK as.xml.Elem).either, UmHttp.HTTP_CONNECT_TIMEOUT.seconds) match {
        case Right(_) => Right(s"Correct credentials for NSX Manager $nsxHost")
        case Left(StatusCode(403)) => Left(s"Bad credentials for NSX Manager $nsxHost")
        case Left(e) => Left(e.toString)
      }
    } catch {
      // This case must stay above the generic Exception case, since TimeoutException is itself an
      // Exception.
      case ex: TimeoutException =>
        logWarn(s"Unable to test credentials for NSX Manager $nsxHost", ex)
        Left(s"Unable to test credentials for NSX Manager $nsxHost because of network connection timeout.")
      case ex: Exception =>
        logWarn(s"Unable to test credentials for NSX Manager $nsxHost", ex)
        Left(s"Unable to test credentials for NSX Manager $nsxHost Got Error: ${ex.toString}")
    }
  }

  /**
    * Tests login credentials against vCloud Availability.
    *
    * @param host vCloud Availability hostname.
    * @param port vCloud Availability port.
    * @param username vCloud Availability username.
    * @param password   vCloud Availability password.
    * @return either a Right(msg) or a Left(errorMsg).
    */
  def loginVcav(host: String, port: Int, username: String, password: String): Either[String, String] = {
    val loginUrl: String = s"https://$host:$port/sessions"
    val vcavLoginUrl: Req = url(loginUrl)
    // Both values are escaped so a quote or backslash in the credentials cannot break the JSON
    // body.
    val requestBody: String = "{\n" +
      "  \"type\" : \"localUser\",\n" +
      "  \"localUser\" : \"" + jsonEscape(username) + "\",\n  " +
      "\"localPassword\" : \"" + jsonEscape(password) + "\"\n" +
      "}"
    val request: RequestBuilder = vcavLoginUrl.toRequestBuilder
    // addHeader and setBody change this builder in place.
    request
      .addHeader("Accept", "application/vnd.vmware.h4-v3+json;charset=UTF-8")
      .addHeader("Content-Type", "application/json")
      .setBody(requestBody).build()

    // Call vCloud Availability API using the credentials to validate
    try {
      val response: Response = Http(request.POST).apply()
      response.getStatusCode match {
        // Only 200 means success and 401 means bad credentials. Any other status has its body
        // logged but not returned to the caller.
        case responseCode if responseCode == 200 =>
          Right(s"Correct credentials for vCloud Availability $host.")
        case responseCode if responseCode == 401 =>
          Left(s"Bad credentials for vCloud Availability $host:$port.")
        case _ =>
          val responseBody = response.getResponseBody
          logger.error(s"An error has occured during authentication to vCloud Availability $responseBody")
          Left("An error has occured. Check the logs for more details.")
      }
    } catch {
      case ex: TimeoutException =>
        logWarn(s"Unable to test credentials for vCloud Availability $host.", ex)
        Left(s"Unable to test credentials for vCloud Availability $host because of network connection timeout.")
      case ex: Exception =>
        logWarn(s"Unable to test credentials for vCloud Availability $host.", ex)
        Left(s"Unable to test credentials for vCloud Availability $host. Got error: ${ex.toString}")
    }
  }

  // Escapes a value for use inside a JSON string literal
  private def jsonEscape(value: String): String = {
    val sb = new StringBuilder
    // String.valueOf turns a null value into the text "null" rather than failing.
    String.valueOf(value).foreach {
      case '"' => sb.append("\\\"")
      case '\\' => sb.append("\\\\")
      case c if c < ' ' => sb.append("\\").append("u%04x".format(c.toInt))
      case c => sb.append(c)
    }
    sb.toString
  }
}
