package com.vmware.cloud.usgmtr.commons

import java.net.URL

import scala.language.implicitConversions

class UrlX(url: URL) {
  /** The port of the URL, or its protocol's default port when it names none. */
  def port: Int = if (url.getPort == -1) url.getDefaultPort else url.getPort
}

object UrlX {
  implicit def urlToUrlX(url: URL): UrlX = new UrlX(url)
}
