/*
 * Posts a file's contents as JSON to a portal URL, using the Provider's credentials for basic
 * auth, and reports the outcome through a callback. The callback gets None on a 2xx status and
 * Some(message) otherwise. The reply comes back asynchronously and is mapped to that message by
 * processResponse, which uses cleanErrorText for error bodies. If no Provider has both
 * credentials, the callback gets a message and no request is made.
 */
package com.vmware.cloud.usgmtr.report.busportal

import java.net.ConnectException
import javax.xml.parsers.SAXParserFactory

import com.ning.http.client.Response
import com.vmware.cloud.usgmtr.commons.{UmHttp, Loggable}
import com.vmware.cloud.usgmtr.schema.Provider
import dispatch._
import dispatch.Defaults._
import scala.io.Source
import scala.util.{Try, Failure, Success}
import scala.xml.XML

object WebSender extends Loggable {

  def send (filename: String, destination: String, onComplete: Option[String] => Unit) {

    def processResponse (t: Try[Response]) {

      t match {

        // success
        case Success(response) if response.getStatusCode / 100 == 2 =>
          logInfo("Got success status code " + response.getStatusCode)
          onComplete(None)

        // can't connect
        case Failure(e: ConnectException) =>
          val msg: String = "Can't connect: " + e
          logError(msg)
          onComplete(Some(msg))

        // exception
        case Failure(e: Throwable) =>
          logError(e.getMessage, e)
          onComplete(Some(e.toString))

        // got a response
        case Success(response) =>
          logInfo("Got success status code " + response.getStatusCode)

          // map status code onto a message
          val msg = response.getStatusCode match {
            case 401 => "Unauthorized"
            case status => s"$status, ${response.getStatusText}, ${cleanErrorText(response.getResponseBody)}"
          }

          onComplete(Some(s"The portal responded: $msg"))
      }
    }

    // find credentials
    val opProvider = for {
      p <- Provider.get
      if p.portalUserName.nonEmpty
      if p.portalPassword.nonEmpty
    } yield p

    opProvider map { p =>
      val source = Source.fromFile(filename)
      // An exception from opening or reading the file leaves send itself instead of reaching
      // onComplete.
      val contents: String = try source.getLines.mkString("\n") finally source.close()

      val requestHeaders = Map("Content-type" -> "application/json")
      val req = url(destination) <:< requestHeaders << contents

      // post
      UmHttp.Http(req as (p.portalUserName, p.portalPassword)) onComplete processResponse

    } getOrElse onComplete(Some("Please supply VSPP Business Portal credentials on the Provider tab of the Manage page"))
  }

  /**
   * Extracts the Message element from an XML error response; text that isn't XML is returned unchanged.
   * @param error - error message
   * @return the cleaned error text
   */
  def cleanErrorText (error: String) : String = {
    // Non-XML input comes back unchanged, while XML without a Message child yields an empty
    // string.
    val ret = Try {
      // external entities and DTDs are not loaded
      val factory = SAXParserFactory.newInstance()
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      XML.withSAXParser(factory.newSAXParser()).loadString(error)
    } match {
      case Success(x) => (x \ "Message").text
      case Failure(x) => error
    }
    ret
  }
}
