package com.vmware.um.phservice.collector

import java.io.IOException
import java.net.{HttpURLConnection, InetSocketAddress, Proxy, URL, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

import com.vmware.cloud.usgmtr.apimsg.VcServerT
import com.vmware.cloud.usgmtr.collect.vc.VCenterConnector
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.ph.common.net.ProxySettings
import net.liftweb.json.JsonAST.JValue
import net.liftweb.json.JsonDSL._
import net.liftweb.json.compactRender

/**
 * One collection of the vCenters' data (about info and licence assignments, without keys), logged
 * in to through their vim context, uploaded as one JSON document: a POST to
 * uploadEnv?collectorId=..&instanceId=.., through the proxy when one is set. A vCenter that fails is
 * left out and logged; a failed upload throws.
 */
class PhUmCollector(proxySettings: ProxySettings, collectorId: String, instanceId: String, uploadEnv: String) extends Loggable {

  def collect(vc: VcServerT): JValue = {
    val con = new VCenterConnector(vc, true)
    con.logIn()
    try {
      ("host" -> vc.host) ~ ("instanceUuid" -> con.about.getInstanceUuid) ~ ("version" -> con.about.getVersion) ~
        ("fullName" -> con.about.getFullName) ~
        ("licenses" -> con.getAllLicenses(vc).map(l => ("productName" -> l.productName) ~ ("productVersion" -> l.productVersion) ~
          ("entityId" -> l.entityId) ~ ("entityDisplayName" -> l.entityDisplayName) ~ ("licenseName" -> l.licenseName)))
    } finally con.logOut()
  }

  def runSingleCollectionAndUploadToVMware(vcServers: java.util.List[VcServerT]): Unit = {
    val collected = vcServers.asScala.flatMap(vc => Try(collect(vc)) match {
      case Success(data) => Some(data)
      case Failure(e) => logWarn(s"PH collection from ${vc.host} failed", e); None
    })
    val doc = ("collectorId" -> collectorId) ~ ("instanceId" -> instanceId) ~
      ("collectedAt" -> System.currentTimeMillis) ~ ("vcenters" -> collected.toList)
    upload(compactRender(doc).getBytes(UTF_8))
    logInfo(s"PH collection of ${collected.size} of ${vcServers.size} vCenters uploaded to $uploadEnv")
  }

  private def upload(body: Array[Byte]): Unit = {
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
    c.setRequestProperty("Content-Type", "application/json")
    val out = c.getOutputStream
    try out.write(body) finally out.close()
    val code = c.getResponseCode
    c.disconnect()
    if (code / 100 != 2) throw new IOException(s"Upload to $uploadEnv answered HTTP $code")
  }
}
