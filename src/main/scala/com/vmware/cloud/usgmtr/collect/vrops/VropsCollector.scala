/*
 * Collects virtual-machine inventory and licensing details from the vRealize Operations server at
 * host, using both the ops API client and direct REST calls made with dispatch. Building an
 * instance already contacts the server: the version is read to choose the URL segment and edition
 * key, and the build number and license key are fetched eagerly. vms picks its path by version:
 * for 6.5.0 it pages the REST resources endpoint and parses XML, otherwise it first gathers the
 * vCenter UUIDs seen by VMware adapters and then pages through the client. Failures come back as
 * Left messages, empty strings or "0.0.0" rather than thrown exceptions.
 */
package com.vmware.cloud.usgmtr.collect.vrops

import com.vmware.cloud.usgmtr.collect.State.vcServers
import com.vmware.cloud.usgmtr.commons.{Loggable, UmHttp}
import com.vmware.cloud.usgmtr.model.VcUUIdMo
import com.vmware.ops.api.client.Client
import com.vmware.ops.api.model.common.PageInfo
import com.vmware.ops.api.model.resource.{ResourceHealth, ResourceIdentifier}
import dispatch._
import dispatch.Defaults._

import scala.collection.JavaConverters._
import scala.util.parsing.json._

case class VropsCollector(host: String, username: String, password: String) extends Loggable {

  private val AdapterKindKey: String = "VMWARE"
  /**
   * Its three elements joined with dots give "6.0.0", the string compared against version on the
   * next line.
   */
  val Vrops600SpecialCaseVer: (Int, Int, Int) = (6, 0, 0)
  /**
   * Evaluating this forces the lazy version and thus a server call at construction; if that call
   * fails, version is "0.0.0" and the ("productEdition", "api") pair is chosen.
   */
  val (editionKey, urlPart) = if (version == Vrops600SpecialCaseVer.productIterator.mkString(".")) ("vcopsEdition", "internal") else ("productEdition", "api")

  /**
   * Sent only with the direct dispatch requests; the API client calls do not add it. It must be
   * initialised before buildNumber, a strict val declared further down that uses it during
   * construction.
   */
  val headers = Map("X-vRealizeOps-API-use-unsupported" -> "true")

  /**
   * Built on first use and then shared by version, vms, getAllVropsVcUuids and licenseKey; host
   * names are still verified.
   */
  private lazy val client = {
    val suiteUrl = s"https://$host/suite-api"
    val builder = Client.ClientConfig.builder()
      .basicAuth(username, password)
      .useJson()
      .serverUrl(suiteUrl)
      .ignoreHostName(false)
      .verify("true")
      .allowClientToCommunicateWithOlderServers(true)
    builder.build().newClient()
  }

  lazy val version: String = {
    try {
      // Whole-string match keeping the last three single digits, so a release name ending in
      // "6.5.0" yields "6.5.0", while "6.10.0" or a name that doesn't end in a digit falls to
      // "0.0.0".
      val R = """.*(\d)\.(\d)\.(\d)""".r
      val ver = client.metadataClient().getCurrentVersionOfServer()
      logInfo(s"$host: ${ver.getReleaseName}")
      ver.getReleaseName match {
        case R(majorVer, minorVer, minorMinorVer) =>
          s"${majorVer.toInt}.${minorVer.toInt}.${minorMinorVer.toInt}"
        case _ =>
          "0.0.0"
      }
    } catch {
      case ex: Exception =>
        logWarn(ex.getMessage, ex)
        "0.0.0"
    }
  }

  def vms: Either[String, Iterable[VcUUIdMo]] = {
    var vcUUIdMos = Vector.empty[VcUUIdMo]

    // Only exactly 6.5.0 takes the raw REST path; every other version, including the "0.0.0"
    // fallback, uses the client path below.
    if (version.equalsIgnoreCase("6.5.0")) {
      try {
        var page = 0
        var keepRequestingPages = true
        var totalRequest = 0

        while (keepRequestingPages) {
          // query the REST API directly, page by page
          val req = url(s"https://$host/suite-api/$urlPart/resources?adapterKind=VMWARE&resourceKind=VirtualMachine&resourceHealth=GREEN&resourceHealth=YELLOW&resourceHealth=ORANGE&resourceHealth=RED&page=$page") <:< headers as_! (username, password)
          val futureResponse = UmHttp.Http(req OK as.xml.Elem)
          val response = futureResponse()

          // Missing or non-numeric page attributes make toInt throw, which the catch turns into a
          // Left.
          val totalCount = (response \\ "pageInfo" \ "@totalCount").text.toInt
          val pageSize = (response \\ "pageInfo" \ "@pageSize").text.toInt
          val resourceList = (response \\ "resource")

          for (vmresource <- resourceList) {
            var vcUuid: String = ""
            var vmName: String = ""
            var vmObjectId: String = ""
            val resourceIdentifiers = (vmresource \\ "resourceIdentifier")
            for (reIdentifier <- resourceIdentifiers) {
              val idenType = (reIdentifier \\ "identifierType" \ "@name").text.toString
              val idenValue = (reIdentifier \\ "value").text.toString

              idenType match {
                case "VMEntityName" => {
                  vmName = idenValue
                }
                case "VMEntityVCID" => {
                  vcUuid = idenValue
                }
                case "VMEntityObjectID" => {
                  vmObjectId = idenValue
                }
                case _ =>
              }
            }
            // A VM is kept only when its name, vCenter UUID and object ID identifiers are all
            // present and non-empty.
            if (!vcUuid.equals("") && !vmObjectId.equals("") && !vmName.equals("")) {
              vcUUIdMos = vcUUIdMos.:+(VcUUIdMo(vcUuid, vmObjectId, vmName))
            }
          }
          // Pages are zero-based, so with totalCount 2500 and pageSize 1000 the loop reads pages
          // 0, 1 and 2 and stops once 3000 is requested.
          totalRequest = pageSize * (page + 1)
          logInfo(s"Processed page: $page and total number requested: $totalRequest for vROps server $host ")
          if (totalCount > totalRequest) {
            //still has more pages
            page = page + 1
          } else {
            keepRequestingPages = false
          }
        }
        logInfo(s"vROps $host is done with collecting raw vm data")
        logDebug("VropsCollector raw data " + vcUUIdMos)
        Right(vcUUIdMos)
      } catch {
        case ex: Exception => Left(ex.toString)
      }
    } else {
      // all other versions go through the API client
      val allUuids = {
        // With no vCenter UUIDs found, the method returns that Left at once and no VM pages are
        // requested.
        val uuids = vcUuids()

        if (uuids.isLeft)
          return Left(uuids.left.get)

        uuids.right.get
      }

      try {
        val pageInfo: PageInfo = new PageInfo
        var keepRequestingPages = true
        // Counted from 1 for the stop test at the end of the loop, while the client's page index
        // is zero-based, hence the minus one on the next line.
        var pageNumber = 1
        val uuidsLowerCase = allUuids.map(_.toLowerCase)
        // Maps lower-cased vCenter instance UUID to server id, keeping only servers known both to
        // shared state and to this server's adapters; comparisons are case-insensitive.
        val vcsWithAdaptersByUuid = vcServers.values.filter(server => uuidsLowerCase.contains(server.instanceUuid.toLowerCase()))
          .map(server => (server.instanceUuid.toLowerCase, server.id)).toMap
        while (keepRequestingPages) {
          pageInfo.setPage(pageNumber - 1)
          // Resources that aren't GREY are always kept; GREY ones survive only when their
          // VMEntityVCID belongs to a vCenter in vcsWithAdaptersByUuid, a missing ID being treated
          // as "".
          val resources = client.metadataClient().getResources(AdapterKindKey, "VirtualMachine", pageInfo)
          resources.getResourceList.asScala
            .filter(re => (re.getResourceHealth.name != ResourceHealth.GREY.toString)
              || vcsWithAdaptersByUuid.contains(idVal(re.getResourceKey.getResourceIdentifiers.asScala, "VMEntityVCID").getOrElse("").toLowerCase))
            .map(re => (re, re.getResourceKey.getResourceIdentifiers().asScala))
            .foreach { case (re, resIds) => {
              // The Option comprehension adds a VcUUIdMo only when all three identifier types are
              // found.
              for {
                vcUuid <- idVal(resIds, "VMEntityVCID")
                moId <- idVal(resIds, "VMEntityObjectID")
                name <- idVal(resIds, "VMEntityName")
              } vcUUIdMos = vcUUIdMos.:+(VcUUIdMo(vcUuid, moId, name))
            }
            }
          // With pageSize 1000 and totalCount 1000, 1000 * 1 >= 1000 ends the loop after the first
          // page.
          if (resources.getPageInfo.getPageSize * pageNumber >= resources.getPageInfo.getTotalCount) {
            keepRequestingPages = false
          }
          else {
            pageNumber = pageNumber + 1
          }
        }
        logInfo(s"vROps $host is done with collecting raw vm data")
        logDebug("VropsCollector raw data " + vcUUIdMos)
        Right(vcUUIdMos)
      } catch {
        case ex: Exception => Left(ex.toString)
      }
    }
  }

  private def vcUuids(): Either[String, Set[String]] = {
    val uniqueVropsUuids = getAllVropsVcUuids.toSet
    logDebug("All discovered distinct VCs have the following UUIDs: " + uniqueVropsUuids)

    // An empty set, which also follows any failure in getAllVropsVcUuids, is reported as a failure
    // to find vCenter adapters.
    if (uniqueVropsUuids.isEmpty)
      Left(s"Failed in retrieving vCenter Server adapters for vROps server: $host")
    else
      Right(uniqueVropsUuids)
  }

  /**
   * Walks each VMWARE adapter instance and the first page of its resources, keeping only
   * Datacenter, HostSystem and VMFolder resources, and yields their VMEntityVCID values; null
   * links are skipped through toSeqOpt, and any exception gives an empty sequence.
   */
  private def getAllVropsVcUuids: Seq[String] = {
    // wraps a possibly null value into an empty or single-element sequence
    def toSeqOpt[A <: AnyRef](a: A) = Option(a).toSeq

    try {
      for {
        adapter <- client.adapterInstancesClient.queryByAdapterKind(AdapterKindKey)
          .getAdapterInstancesInfoDto().asScala.toSeq
        adapterId <- toSeqOpt(adapter.getId)
        resources <- toSeqOpt(client.adapterInstancesClient
          .getResourcesOfAdapterInstance(adapterId, new PageInfo())
          .getResourceList())
        resource <- resources.asScala
        resourceKKey <- toSeqOpt(resource.getResourceKey)
        rKKeyVal <- toSeqOpt(resourceKKey.getResourceKindKey) if inAdapterTreeHierarchy(rKKeyVal)
        resourceIds <- toSeqOpt(resourceKKey.getResourceIdentifiers)
        resourceId <- resourceIds.asScala
        resourceIdName <- toSeqOpt(resourceId.getName) if resourceIdName == "VMEntityVCID"
        uuid <- toSeqOpt(resourceId.getValue)
      } yield uuid
    } catch {
      case ex: Exception =>
        logWarn(ex.getMessage, ex)
        Seq.empty
    }
  }

  private def inAdapterTreeHierarchy(resourceKey: String): Boolean =
    resourceKey == "Datacenter" || resourceKey == "HostSystem" || resourceKey == "VMFolder"

  /**
   * Returns the value of the first identifier whose type name matches, or None when there is none.
   */
  private def idVal(resIds: Seq[ResourceIdentifier], idTypeName: String): Option[String] =
    resIds.find(rid => rid.getIdentifierType.getName == idTypeName).map(_.getValue)

  def edition: Either[String, String] = {
    val urlString = s"https://$host/suite-api/$urlPart/licensing/edition"
    try {
      val req = url(urlString) <:< headers as_! (username, password)
      val futureResponse = UmHttp.Http(req OK as.String)
      val response = futureResponse()

      // Type arguments in this pattern are not checked at run time, so any JSON object matches; a
      // missing editionKey throws and is caught as a Left.
      JSON.parseFull(response) match {
        case Some(jsonMap: Map[String, String]) =>
          val result = jsonMap(editionKey)
          logInfo(s"Licensing edition from $host: $result")
          Right(result)

        // Covers None from a parse failure and any JSON that is not an object, such as an array.
        case parseResult: Any =>
          val message = s"JSON parse returned data in an unexpected format: $response $parseResult"
          logWarn(message)
          Left(message)
      }
    } catch {
      case ex: Exception =>
        Left(ex.toString)
    }
  }

  /**
   * Strict, so it is fetched during construction; the text of all buildNumber elements is joined,
   * and any failure gives "".
   */
  val buildNumber: String = {
    val urlString = s"https://$host/suite-api/$urlPart/versions/current"
    try {
      val req = url(urlString) <:< headers as_! (username, password)
      val futureResponse = UmHttp.Http(req OK as.xml.Elem)
      val response = futureResponse()

      (response \\ "buildNumber").text.toString
    } catch {
      case ex: Exception =>
        logWarn(ex.getMessage, ex)
        ""
    }
  }

  val licenseKey: String = {
    try {
      // Takes the first solution license only; an empty list throws and is logged, leaving "".
      client.deploymentClient().getLicenseKeysForProduct().getSolutionLicenses.get(0).getLicenseKey
    } catch {
      case ex: Exception =>
        logWarn(ex.getMessage, ex)
        ""
    }
  }
}
