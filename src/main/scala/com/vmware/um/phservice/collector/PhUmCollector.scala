/*
 * runSingleCollectionAndUploadToVMware collects each vCenter separately through collect and keeps
 * those that succeed. It wraps them with the collector id, the instance id and the collection time
 * in milliseconds, and renders one compact JSON document. upload then posts it once.
 */
package com.vmware.um.phservice.collector

import java.nio.charset.StandardCharsets.UTF_8

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

import com.vmware.cloud.usgmtr.apimsg.VcServerT
import com.vmware.cloud.usgmtr.collect.vc.VCenterConnector
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.ph.common.net.ProxySettings
import com.vmware.um.phservice.PhUpload
import net.liftweb.json.JsonAST.JValue
import net.liftweb.json.JsonDSL._
import net.liftweb.json.compactRender

/**
 * One collection of the vCenters' data (about info and licence assignments, without keys), logged
 * in to through their vim context, uploaded as one JSON document (PhUpload). A vCenter that fails is
 * left out and logged; a failed upload throws.
 */
class PhUmCollector(proxySettings: ProxySettings, collectorId: String, instanceId: String, uploadEnv: String) extends Loggable {

  def collect(vc: VcServerT): JValue = {
    val con = new VCenterConnector(vc, true)
    con.logIn()
    // logIn sits outside the try, so a failed login never calls logOut, while any failure after
    // login still logs out.
    try {
      ("host" -> vc.host) ~ ("instanceUuid" -> con.about.getInstanceUuid) ~ ("version" -> con.about.getVersion) ~
        ("fullName" -> con.about.getFullName) ~
        ("licenses" -> con.getAllLicenses(vc).map(l => ("productName" -> l.productName) ~ ("productVersion" -> l.productVersion) ~
          ("entityId" -> l.entityId) ~ ("entityDisplayName" -> l.entityDisplayName) ~ ("licenseName" -> l.licenseName)))
    } finally con.logOut()
  }

  def runSingleCollectionAndUploadToVMware(vcServers: java.util.List[VcServerT]): Unit = {
    // Try catches non-fatal errors only. Each failure is logged and dropped so the other vCenters
    // are still collected.
    val collected = vcServers.asScala.flatMap(vc => Try(collect(vc)) match {
      case Success(data) => Some(data)
      case Failure(e) => logWarn(s"PH collection from ${vc.host} failed", e); None
    })
    // With no successes, the document still goes out, with an empty vcenters array.
    val doc = ("collectorId" -> collectorId) ~ ("instanceId" -> instanceId) ~
      ("collectedAt" -> System.currentTimeMillis) ~ ("vcenters" -> collected.toList)
    // An upload failure propagates from here and the info line is skipped.
    upload(compactRender(doc).getBytes(UTF_8))
    logInfo(s"PH collection of ${collected.size} of ${vcServers.size} vCenters uploaded to $uploadEnv")
  }

  private def upload(body: Array[Byte]): Unit =
    // The body is sent as application/json.
    PhUpload.post(uploadEnv, proxySettings, collectorId, instanceId, "application/json", body)
}
