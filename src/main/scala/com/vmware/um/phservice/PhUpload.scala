package com.vmware.um.phservice

import java.io.IOException
import java.net.{HttpURLConnection, InetSocketAddress, Proxy, URL, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

import com.vmware.ph.common.net.ProxySettings

/**
 * How the meter uploads to the PH service (the vCenter collection and the automatic reports): one
 * POST of the body to uploadEnv?collectorId=..&instanceId=.., through the proxy when one is set (with
 * its user, if any, by Basic proxy authorisation). Any answer but 2xx throws an IOException.
 */
object PhUpload {
  def post(uploadEnv: String, proxySettings: ProxySettings, collectorId: String, instanceId: String,
           contentType: String, body: Array[Byte]): Unit = {
    def enc(s: String) = URLEncoder.encode(String.valueOf(s), "UTF-8")
    val url = new URL(s"$uploadEnv?collectorId=${enc(collectorId)}&instanceId=${enc(instanceId)}")
    val http = Option(proxySettings) match {
      case Some(p) =>
        val c = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(p.getHost, p.getPort)))
        Option(p.getUsername).filter(_.nonEmpty).foreach(u => c.setRequestProperty("Proxy-Authorization",
          "Basic " + Base64.getEncoder.encodeToString(s"$u:${p.getPassword}".getBytes(UTF_8))))
        c
      case None => url.openConnection()
    }
    val c = http.asInstanceOf[HttpURLConnection]
    c.setRequestMethod("POST")
    c.setDoOutput(true)
    c.setRequestProperty("Content-Type", contentType)
    val out = c.getOutputStream
    try out.write(body) finally out.close()
    val code = c.getResponseCode
    c.disconnect()
    if (code / 100 != 2) throw new IOException(s"Upload to $uploadEnv answered HTTP $code")
  }
}
