/*
 * Talks to a vCloud Availability server over its HTTPS REST API to read its build version and to
 * collect VM replications that are not yet stored for the current month. Each public call first
 * logs in through getAuthToken, which posts local-user credentials and returns the X-VCAV-Auth
 * response header, and that token is sent on every later request. Replication collection then
 * reads the list of VC sites and pages through the replication list. It classifies each item's
 * direction against those sites and keeps only items absent from stored records. Failures come
 * back as Left messages, or as the version sentinel, rather than as thrown exceptions.
 */
package com.vmware.cloud.usgmtr.collect.vcav.api

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.commons.UmHttp.Http
import com.vmware.cloud.usgmtr.schema.VcavVmReplication
import com.vmware.cloud.usgmtr.util.InitParams
import dispatch._
import org.apache.http.HttpStatus

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.parsing.json.{JSON, JSONFormat}

object VCloudAvailability extends Loggable {

  object Headers {
    val ACCEPT = "Accept"
    val CONTENT_TYPE = "Content-Type"
    val X_VCAV_AUTH = "X-VCAV-Auth"
  }

  object HeadersValues {
    val ACCEPT = "application/vnd.vmware.h4-v3+json;charset=UTF-8"
    val CONTENT_TYPE = "application/json"
  }

  object ApiPaths {
    val SESSIONS = "/sessions"
    val HEALTH = "/diagnostics/health"
    val VM_REPLICATIONS = "/vm-replications"
    val VC_SITES = "/vc-sites"
  }

  /**
   * Members are plain String vals rather than Enumeration values, so direction is stored on a
   * replication as a string such as "V2C".
   */
  object Direction extends Enumeration {
    val C2C = "C2C"
    val V2C = "V2C"
    val C2V = "C2V"
  }

  /**
   * Returned by getVersion whenever the health call fails, answers non-200, or lacks a
   * buildVersion field.
   */
  private val NO_VERSION_DETECTED = "No version detected"
  private val EMPTY_STRING = ""

  /**
   * Builds the health URL, logs in for a token, then GETs the health endpoint. A failed login does
   * not stop the call, since getAuthToken handles its own errors.
   */
  def getVersion(host: String, port: Int, username: String, password: String): String = {
    val healthUrl = "https://" + host + ":" + port + ApiPaths.HEALTH

    val vcavLoginUrl = url(healthUrl)
    val request = vcavLoginUrl.toRequestBuilder

    val authenticationToken = getAuthToken(host, port, username, password)

    request
      .addHeader(Headers.ACCEPT, HeadersValues.ACCEPT)
      .addHeader(Headers.X_VCAV_AUTH, authenticationToken)
      .build

    try {
      val response = Http(request.GET).apply()
      // JSON.parseFull yields an Option of the parsed tree. Inside the try, a body that is not a
      // JSON object makes the get or the cast throw, which the catch turns into the sentinel.
      if (response.getStatusCode.equals(200)) {
        val responseBody = JSON.parseFull(response.getResponseBody)
        val map = responseBody.get.asInstanceOf[Map[String, Any]]
        // A missing buildVersion key falls back to the sentinel text rather than failing.
        map.getOrElse("buildVersion", NO_VERSION_DETECTED).toString
      }
      else {
        NO_VERSION_DETECTED
      }
    }
    catch {
      case e: Exception =>
        logger.error("Unable to get version of vCloud Availability " + host, e)
        NO_VERSION_DETECTED
    }
  }

  /**
   * Returns Right with only newly seen replications for the current year and month, or Left with
   * the logged message when login, the site list, a page read or the retry budget fails.
   */
  def collectVmReplicationInfo(host: String, port: Int, username: String, password: String): Either[String, mutable.Set[VcavVmReplication]] = {
    val now = org.scala_tools.time.Imports.DateTime.now
    val year = now.getYear
    val month = now.getMonthOfYear
    
    // Replications already stored for this year and month, used below to skip items seen on
    // earlier runs.
    val existingVmReplications = VcavVmReplication.getAllReplicationsByYearAndMonth(year, month)
    logger.debug(existingVmReplications);

    val vcavVmReplications = mutable.Set[VcavVmReplication]()
    var limit = InitParams.vcavVmReplicationsPageLimit
    var offset = 0
    // Starts at Int.MaxValue so the loop runs until the first page reports the real total.
    var total = Int.MaxValue
    val retries = InitParams.vcavMaxRetries
    var failures = 0
    var authenticationToken = getAuthToken(host, port, username, password)
    val authFailure = "Unable to get vm replications of vCloud Availability " + host + " because of authentication failure."
    // null means the login response carried no X-VCAV-Auth header, so the sites are not asked for.
    if (authenticationToken == null) {
      logger.error(authFailure)
      return Left(authFailure)
    }

    getVcSites(host, port, authenticationToken) match {
      case Left(msg) => Left(msg)

      case Right(sites) =>
        // Paging ends once offset passes total or failures reaches the retry limit. For example,
        // with total 250 and limit 100, pages are read at offsets 0, 100 and 200, and the loop
        // ends when offset becomes 300.
        while (offset <= total && failures < retries) {
          val vmReplicationsEndpoint = "https://" + host + ":" + port + ApiPaths.VM_REPLICATIONS + "?limit=" + limit + "&offset=" + offset

          val vmReplicationsUrl = url(vmReplicationsEndpoint)
          val request = vmReplicationsUrl.toRequestBuilder
          request
            .addHeader(Headers.ACCEPT, HeadersValues.ACCEPT)
            .addHeader(Headers.X_VCAV_AUTH, authenticationToken)
            .build
          val errorMessage = "Unable to get vm replications of vCloud Availability " + host
          try {
            val response = Http(request.GET).apply()
            val statusCode = response.getStatusCode
            if (statusCode.equals(HttpStatus.SC_OK)) {
              // Resetting here means the retry limit counts consecutive error responses,
              // not errors across the whole run.
              failures = 0
              val responseBody = JSON.parseFull(response.getResponseBody)
              val map = responseBody.get.asInstanceOf[Map[String, Any]]

              // Only the first page sets total and limit, and the server's limit replaces the
              // configured one. If 100 is asked and 50 is granted, offsets then advance by 50.
              if (offset == 0) {
                // scala.util.parsing.json parses JSON numbers as Double by default, hence the cast
                // before toInt.
                total = map("total").asInstanceOf[Double].toInt
                val limitFromResponse = map("limit").asInstanceOf[Double].toInt

                if (limitFromResponse != limit) {
                  limit = limitFromResponse
                }
              }

              offset = offset + limit

              val values = map("items").asInstanceOf[List[Map[String, Any]]]

              values foreach { value =>
                val vmName = value("vmName").asInstanceOf[String]
                var vmId = value("vmId").asInstanceOf[String]
                // A JSON null vmId casts to a null String here, and the VM name is used instead.
                if (vmId == null) {
                  logger.debug("vmId is missing from the response. Use the vmName as vmId.")
                  vmId = vmName
                }
                val sourceSiteName = value("source").asInstanceOf[Map[String, Any]]("site").asInstanceOf[String]
                val destinationSiteName = value("destination").asInstanceOf[Map[String, Any]]("site").asInstanceOf[String]
                val isMigration = value("isMigration").asInstanceOf[Boolean]
                // A source site in the local VC site list gives V2C, otherwise a destination site
                // in that list gives C2V, and otherwise C2C applies. When both sites are listed,
                // V2C wins because the source is tested first.
                var direction = Direction.C2C
                if (sites.contains(sourceSiteName)) {
                  direction = Direction.V2C
                }
                else if (sites.contains(destinationSiteName)) {
                  direction = Direction.C2V
                }
                val replication = new VcavVmReplication(vmId, vmName, sourceSiteName, destinationSiteName, direction, isMigration, year, month)
                // Uses VcavVmReplication's own equality against the stored set, so only
                // replications not already recorded for this period are returned.
                if (existingVmReplications contains replication) {
                  logger.debug("Replication with vmId " + vmId + ", source site " + sourceSiteName + " and destination site " + destinationSiteName
                    + " for the current period (" + month + "/" + year + ") already exists in our records.")
                }
                else {
                  logger.info("New replication with vmId " + vmId + ", source site " + sourceSiteName + " and destination site " + destinationSiteName
                    + " for the current period (" + month + "/" + year + ") is detected.")
                  vcavVmReplications += replication
                }
              }
            }
            else if (statusCode / 100 == 4) {
              // Client error: log in again and retry with a fresh token
              logger.error(errorMessage + ". Response status: " + statusCode + ".")
              failures = failures + 1
              // The new token replaces the old one for the following page requests, and the same
              // offset is retried.
              authenticationToken = getAuthToken(host, port, username, password)
              if (authenticationToken == null) {
                logger.error(authFailure)
                return Left(authFailure)
              }
            }
            else {
              logger.error(errorMessage + ". Response status: " + statusCode + ".")
              // Other non-200 statuses, such as 5xx, count toward the retry limit without a new
              // login.
              failures = failures + 1
            }
          }
          catch {
            case e: Exception =>
              logger.error(errorMessage, e)
              // A thrown exception, for example a timeout or an unexpected JSON shape, ends
              // collection at once with no retry.
              return Left(errorMessage)
          }
        }

        // Reaching the retry limit discards the pages already collected and returns Left.
        if (failures == retries) {
          val errorMessage = "Failed to get vCloud Availability VM replications for " + host + " in " + retries + " retries."
          logger.error(errorMessage)
          Left(errorMessage)
        }
        else {
          val numberOfNewlyDetectedVcavVmReplications = vcavVmReplications.size;
          logger.info(numberOfNewlyDetectedVcavVmReplications + " new replications were detected for vCloud Availability " + host);
          Right(vcavVmReplications)
        }
    }
  }

  /**
   * Fetches the VC sites with the given token and returns their "site" names. The caller compares
   * these with each replication's source and destination to choose a direction.
   */
  private def getVcSites(host: String, port: Int, authToken: String): Either[String, ListBuffer[String]] = {
    val vcSites = ListBuffer[String]()
    val sitesEndpoint = "https://" + host + ":" + port + ApiPaths.VC_SITES
    val vcavSitesUrl = url(sitesEndpoint)
    val request = vcavSitesUrl.toRequestBuilder
    request
      .addHeader(Headers.ACCEPT, HeadersValues.ACCEPT)
      .addHeader(Headers.X_VCAV_AUTH, authToken)
      .build
    val errorMessage = "Unable to get sites from vCloud Availability " + host + "."
    try {
      val response = Http(request.GET).apply()
      val statusCode = response.getStatusCode
      if (statusCode.equals(HttpStatus.SC_OK)) {
        val responseBody = JSON.parseFull(response.getResponseBody)
        // The body is expected to be a JSON array of objects, and an object without a "site" key
        // throws and is reported as Left.
        val list = responseBody.get.asInstanceOf[List[Map[String, Any]]]
        list.foreach { site =>
          vcSites += site("site").asInstanceOf[String]
        }
      }
      else {
        logger.error(errorMessage + " Response status: " + statusCode + ".")
        return Left(errorMessage)
      }
      // Only a 200 answer reaches here, so the list holds the sites from the response.
      Right(vcSites)
    }
    catch {
      case e: Exception =>
        logger.error(errorMessage, e)
        Left(errorMessage)
    }
  }

  /**
   * Logs in and returns the X-VCAV-Auth header of the response. The status code is not checked
   * here, so a rejected login shows up only through that header.
   */
  private def getAuthToken(host: String, port: Int, username: String, password: String): String = {
    val loginUrl = "https://" + host + ":" + port + ApiPaths.SESSIONS
    val vcavLoginUrl = url(loginUrl)

    // Credentials are escaped so they cannot break out of the JSON string values
    val safeUsername = JSONFormat.quoteString(String.valueOf(username))
    val safePassword = JSONFormat.quoteString(String.valueOf(password))
    val requestBody =
      s"""{
  "type" : "localUser",
  "localUser" : "$safeUsername",
  "localPassword" : "$safePassword"
}"""
    val request = vcavLoginUrl.toRequestBuilder

    request
      .addHeader(Headers.ACCEPT, HeadersValues.ACCEPT)
      .addHeader(Headers.CONTENT_TYPE, HeadersValues.CONTENT_TYPE)
      .setBody(requestBody)
      .build

    val errorMessage = "Unable to get authentication token for vCloud Availability " + host + "."

    try {
      val response = Http(request.POST).apply()
      // When the header is absent, the library call returns null, which callers treat as an
      // authentication failure.
      response.getHeader(Headers.X_VCAV_AUTH)
    }
    catch {
      // Timeouts and any other exception are both logged and answered with the same empty token.
      case e: java.util.concurrent.TimeoutException =>
        logger.error(errorMessage, e)
        EMPTY_STRING
      case ex: Exception =>
        logger.error(errorMessage, ex)
        EMPTY_STRING
    }
  }
}
