/*
 * Walks a paged vCloud Director query API, fetching records of one type page by page and passing
 * each parsed XML page to a callback. Requests and callbacks run one after another on the calling
 * thread, and paging stops once the reported total fits within the pages fetched.
 */
package com.vmware.cloud.usgmtr.collect.vcd

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.commons.UmHttp.Http
import com.vmware.cloud.usgmtr.util.InitParams
import dispatch.Defaults._
import dispatch._

import scala.xml.Elem

object Pager extends Loggable {

  def forEachPageFn(host: String, port: Int, requestHeaders: Map[String, String])(qType: String, fn: Elem => Unit): Unit = {
    var requestedPage = 1
    var keepRequestingPages = true

    while (keepRequestingPages) {

      val queryParms = Map(
        "type" -> qType,
        "pageSize" -> InitParams.vcdPageSize.toString,
        "format" -> "records",
        "page" -> requestedPage.toString)

      val vdcsRequest = makeUrl(host, port, "query") <<? queryParms <:< requestHeaders

      logDebug(vdcsRequest.toRequest)

      // OK fails on a non-success status, and apply() blocks until the page arrives or throws.
      val parsedXml = Http(vdcsRequest OK as.xml.Elem).apply()

      // A missing attribute yields empty text, and toInt then throws, which ends paging.
      val total = (parsedXml \ "@total").text.toInt
      val pageSize = (parsedXml \ "@pageSize").text.toInt

      // Call the provided function passing the response
      fn(parsedXml)

      logInfo(s"Processed page $requestedPage; Page size = $pageSize;  Total elements = $total")

      // With total 250 and pageSize 100, pages 1 and 2 continue and page 3 stops (300 ≥ 250); a
      // total of 0 stops after page 1.
      if (total.toInt > pageSize * requestedPage) {
        requestedPage += 1
      } else {
        keepRequestingPages = false
      }

    }
  }

  def makeUrl(host: String, port: Int, req: String): Req = url(s"https://$host:$port/api/$req")

  def makeUrl(req: String): Req = url(req)
}
