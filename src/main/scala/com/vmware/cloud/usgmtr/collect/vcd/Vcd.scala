package com.vmware.cloud.usgmtr.collect.vcd

import com.vmware.cloud.usgmtr.apimsg.{SaveDR, SaveVcd, VcdDRInfo, VcdVdcInfo, VcdServerT}
import com.vmware.cloud.usgmtr.collect._
import com.vmware.cloud.usgmtr.commons._
import com.vmware.cloud.usgmtr.schema.VcdServer._
import com.vmware.cloud.usgmtr.util.InitParams
import dispatch._
import dispatch.Defaults._
import org.apache.commons.lang.exception.ExceptionUtils
import org.joda.time.DateTime
import scalaz.Scalaz.{ToOptionOpsFromOption, intInstance}

import scala.collection.mutable
import xml.Node

import UmHttp.Http

/**
 * Collects resource stats from VMware Cloud Director instances.
 */
object Vcd extends AttachedCollector(ServerType.vcdServers) {
  /**
   * Every request sends this header with the session token, which getAuthToken reads from the
   * login response's header of the same name.
   */
  private val authHdrName = "x-vcloud-authorization"
  /**
   * Every call asks for API version 5.5 responses.
   */
  private val acceptHeader = "Accept" -> "application/*+xml;version=5.5"

  def collect(implicit servers: Iterable[VcdServerT], messages: CollectionMsgQueue) {
    logInfo("Vcd start collecting")
    forAllServers[VcdServerT, Unit] { server =>
      logInfo("Vcd start collecting for host " + server.host)
      var key = "vcd_" + server.host
      // Failure counters are kept per host and per collection kind ("vcd_" or "DR_"), so the two
      // counters for one host rise and reset independently.
      if (!failedAttempts.contains(key)) {
        failedAttempts.put(key, 0)
      }

      getAuthToken(
        server.host, server.port, server.userName, server.password) match {
        case Left(msg) =>
          val errMsg = s"Unable to get vCloud Director auth token: $msg";
          enqueueError(server.host, errMsg, messages);
          // The counter only goes back to 0 after a successful collection, so it counts
          // consecutive failed logins.
          failedAttempts.put(key, failedAttempts.get(key).get + 1);
          // after more than 24 failed attempts, stop metering the server
          if(failedAttempts.get(key).get  > 24) {
            val msg = s"VCD server ${server.host} cannot be reached during 24 hours. Usage meter stopped to meter VCD server ${server.host}";
            sendNotice(msg, UmMessageType.Warning)
            enqueueError(server.host, msg, messages);
            // Remove the VCD server from memory
            State.changeServers(Seq(server), delete = true);
            // Notify service to disable the VCD server.
            ServiceSender.send(SaveVcd(server.id, "none", Nil, false, Nil))
          }
        case Right(authToken) =>

          val requestHeaders = Map(authHdrName -> authToken, acceptHeader)

          try {
            // A failure in any request below (HTTP error, missing element, a bad number in toInt)
            // lands in the single catch at the end. Nothing is sent for the host, and its failure
            // counter stays as it was.
            val fresp = Http(Pager.makeUrl(
              server.host, server.port, "admin/extension/settings/license") <:< requestHeaders OK as.xml.Elem)

            val serialNumber = (fresp() \ "SerialNumber").text

            val forEachPage = Pager.forEachPageFn(server.host, server.port, requestHeaders) _

            /**
             * Iterate all the links of VC hosts
             * each link looks like "url"="https://vc.example:443/sdk/vimService"
             */
            var vcHosts = Set[String]()
            val frespVcHosts = Http(Pager.makeUrl(
              server.host, server.port, "admin/extension/vimServerReferences/query") <:< requestHeaders OK as.xml.Elem)
            val recordsVc = frespVcHosts() \ "VirtualCenterRecord"
            recordsVc.map(recordVc => {
              val vcHostString = att(recordVc)("url")
              val hostEnd = vcHostString.indexOf("/", 8)
              val vcHostraw = vcHostString.substring(8, if (hostEnd < 0) vcHostString.length else hostEnd)
              // remove port
              val vcHost = if(vcHostraw.contains(":")) vcHostraw.substring(0, vcHostraw.lastIndexOf(":"))
              else  vcHostraw
              vcHosts += vcHost
            })

            // First collect the VM count for all vdcs, since the next step needs it.
            var vmCountsByVdcId = Map[String, Int]()
            // This must run before the adminOrgVdc pass, which reads vmCountsByVdcId. Both passes
            // key a vdc by the last path segment of its href.
            forEachPage(
              "adminVApp",
              parsedXml => {
                // Accumulates vdcId -> number of VMs
                val records = parsedXml \ "AdminVAppRecord"
                records.map { record =>
                  val (a, la) = (att(record)_, lastOfAtt(record)_)
                  val vdcId = la("vdc")
                  val numberOfVMs = a("numberOfVMs").toInt
                  // A vdc with several vApps gets the sum of their numberOfVMs.
                  vmCountsByVdcId = vmCountsByVdcId +
                    (vdcId -> (vmCountsByVdcId.getOrElse(vdcId, 0) + numberOfVMs))
                }
              })

            // Then collect the vdcs themselves.
            var vcdVdcInfos = Set[VcdVdcInfo]()
            forEachPage(
              "adminOrgVdc",
              parsedXml => {
                val records = parsedXml \ "AdminVdcRecord"
                vcdVdcInfos ++= records.map { record =>
                  val (a, la) = (att(record)_, lastOfAtt(record)_)
                  val vdcId = la("href")
                  VcdVdcInfo(
                    a("orgName"),
                    la("org"),
                    a("name"),
                    vdcId,
                    a("numberOfVApps").toInt,
                    ~vmCountsByVdcId.get(vdcId))
                }
              })
            // send results of the vcd host to the service
            val serverId = server.id;
            //reset the failedAttempts when it could collect the data
            failedAttempts.put(key, 0)
            ServiceSender.send(SaveVcd(serverId, serialNumber, vcdVdcInfos, true, vcHosts))
            logInfo("Vcd sucessfully finish collecting for host " + server.host + ". Update status for " + vcdVdcInfos.size + " vcd.");
          } catch {
            case e: Exception =>
              enqueueError(server.host, s"Error: ${e.getMessage}", messages);
              logError(e.getMessage, e);
          }
      }
    }
    logInfo("Vcd finish collecting")
  }

  /**
   * Returns "" when the attribute is absent.
   */
  def att(node: Node)(atName: String): String = (node \ s"@$atName").text
  /**
   * Keeps the text after the last "/", e.g. ".../vdc/abc" gives "abc".
   */
  def lastOfAtt(node: Node)(attName: String) = att(node)(attName).split("/").last

  private val contentTypeHeaderDROrgList = "Content-Type" -> "application/vnd.vmware.vcloud.orgList+xml"

  def collectDR(implicit servers: Iterable[VcdServerT], messages: CollectionMsgQueue) {

    forAllServers[VcdServerT, Unit] { server =>
      val dt: DateTime = new DateTime
      if (InitParams.testDR || !State.getDRStatus(server.id, dt.getYear() + "_" + dt.getMonthOfYear)
        || (dt.getDayOfMonth() == dt.dayOfMonth().getMaximumValue)) { // collect when testing, when this month's DR status is not recorded yet, or on the last day of the month
        logInfo("Vcd start DR collecting for host " + server.host)
        var key = "DR_" + server.host
        if (!failedAttempts.contains(key)) {
          failedAttempts.put(key, 0)
        }

        getAuthToken(
          server.host, server.port, server.userName, server.password) match {
          case Left(msg) =>
            val errMsg = s"Unable to get vCloud Director auth token: $msg"
            enqueueError(server.host, errMsg, messages);
            failedAttempts.put(key, failedAttempts.get(key).get + 1);
            // after more than 24 failed attempts, stop metering the server
            if(failedAttempts.get(key).get  > 24) {
              val msg = s"VCD server ${server.host} cannot be reached during 24 hours. Usage meter stopped to meter VCD server ${server.host}";
              sendNotice(msg, UmMessageType.Warning)
              enqueueError(server.host, msg, messages);
              // Remove the VCD server from memory
              State.changeServers(Seq(server), delete = true);
              // Notify service to disable the VCD server.
              ServiceSender.send(SaveVcd(server.id, "none", Nil, false, Nil))
            }
          case Right(authToken) =>
            val requestHeaders = Map(authHdrName -> authToken, acceptHeader, contentTypeHeaderDROrgList)

            var vcdDRInfos: Vector[VcdDRInfo] = Vector[VcdDRInfo]()
            try {
              val url = Pager.makeUrl(server.host, server.port, "org")
              val orgListResp = Http(url <:< requestHeaders OK as.xml.Elem)
              val orgList = orgListResp() \ "Org"
              var orgName: String = ""
              var drOrgSuccess: Boolean = false
              var orgCount: Int = 0
              var failedOrgCollection: Map[String, String] = Map()
              // Each org has its own try, so one failing org does not stop the others. The System
              // org is neither counted in orgCount nor queried, and never fails.
              orgList.map { record =>
                try {
                  val orgString = att(record)_
                  val orgHref = orgString("href").toString
                  orgName = orgString("name").toString
                  val orgType = orgString("type").toString
                  var hasReplication: Boolean = false
                  if (orgName != "System") {
                    orgCount += 1
                    val orgRequestHeaders = Map(authHdrName -> authToken, acceptHeader, "Content-Type" -> orgType)
                    val orgResp = Http(Pager.makeUrl(orgHref) <:< orgRequestHeaders OK as.xml.Elem)
                    val orgLinkList = orgResp() \ "Link"
                    orgLinkList.map { link =>
                      {
                        val linkString = att(link)_
                        val orgLinkRel = linkString("rel").toString
                        if (orgLinkRel == "down:replications") {
                          hasReplication = true;
                          val replicationHref = linkString("href").toString
                          val replicationType = linkString("type").toString
                          val orgRepRequestHeaders = Map(authHdrName -> authToken, acceptHeader, "Content-Type" -> replicationType)
                          val orgReplicationResp = Http(Pager.makeUrl(replicationHref) <:< orgRepRequestHeaders OK as.xml.Elem)

                          val orgId = orgHref.substring(orgHref.lastIndexOf("/") + 1);
                          // This reads the response's total attribute, and only orgs with a
                          // nonzero total are reported.
                          val total = (orgReplicationResp() \ "@total").text.toInt;

                          logInfo("DR detailed log: vcd: " + server.host + ",org name: " + orgName + " with total numbers of replication vms: " + total);
                          if (total != 0) {
                            vcdDRInfos :+= VcdDRInfo(orgName, orgId, server.host, server.id, total);
                          }
                        }
                      } //if has replication

                    }
                    if (!hasReplication) {
                      logInfo("no replication found for this org: " + orgName)
                    }
                    // One non-System org collected without an exception is enough to count the
                    // whole host as a DR success.
                    drOrgSuccess = true;
                  } //not system org
                } catch {
                  case e: Exception => {
                    val errorMessage = s"Collection from this org $orgName  failed: ${e.toString}";
                    logError(errorMessage, e);
                    // Failures are keyed by org name, so two failures under the same name count
                    // once.
                    failedOrgCollection += (orgName -> e.toString())
                  }
                }
              }
              logInfo(s"There are totally $orgCount  orgs and ${failedOrgCollection.size} failed")

              // Only the case where every org failed raises a queued error. A partial failure is
              // just logged.
              if (orgCount > 0 && orgCount == failedOrgCollection.size) {
                val errorMessage = s"DR Collection from this Host ${server.host}  failed for all the $orgCount orgs";
                enqueueError(server.host, errorMessage, messages);
              }
              //If no more than (100 - orgPassRate)% of the org collections failed, mark this month's DR collection as done.
              var orgPassRate = InitParams.orgPassRate;
              if (orgPassRate < 0 || orgPassRate > 100) orgPassRate = defaultOrgPassRate;
              // With orgPassRate 80, 2 failures out of 10 orgs (0.2 ≤ 0.2) marks the month done,
              // while 3 out of 10 does not. A host with no orgs is always marked done.
              if (orgCount == 0 || failedOrgCollection.size.toDouble / orgCount.toDouble <= (100 - orgPassRate).toDouble / 100.0) {
                logInfo(s"Less than ${100 - orgPassRate}% of the org collections failed, will skip next DR collection unless testDR is on")
                // This key must match the one tested above, the year joined by "_" to the unpadded
                // month number.
                State.updateDRStatus(server.id, dt.getYear() + "_" + dt.getMonthOfYear)
              }
              if (drOrgSuccess) {
                //reset the failedAttempts when it could collect the data
                failedAttempts.put(key, 0)
                logInfo("DR successfully finish collecting for host " + server.host + ". Update status for " + vcdDRInfos);
                // send result to service
                if (vcdDRInfos.size != 0) ServiceSender.send(SaveDR(server.id, vcdDRInfos))
              }
            } catch {
              case e: Exception =>
                enqueueError(server.host, s"Error: ${e.toString()}", messages);
                logError(e.getMessage, e);
            }
        }
      }
    }

  }

  /**
   * Utility method to query for the version string of the vCloud Director cells.
   * @param host vCloud Director host name.
   * @param port Port number to use while talking to vCloud Director host.
   * @param authToken vCloud Director authentication token (as returned by a
   *   login operation).
   * @return Either the version string or an error message if the operation
   *   was not successful.
   */
  def cellVersion(host: String, port: Int, authToken: String) = {
    try {
      val queryParms = Map("type" -> "cell", "format" -> "records")
      val requestHeaders = Map(authHdrName -> authToken, acceptHeader)
      val req = Pager.makeUrl(host, port, "query") <<? queryParms <:<
        requestHeaders
      logDebug(req.toRequest.getMethod + " " + req.toRequest.getUrl)

      val fresp = Http(req OK as.xml.Elem)
      val cellRecords = fresp() \ "CellRecord"
      val versions = cellRecords.map(cr => { (cr \ "@version").text })
      if (versions.size > 1) {
        logWarn(s"Only one CellRecord was expected. ${versions.size} were found.")
      }
      // Only the first cell's version is returned when several cells are found.
      versions.headOption.map(Right(_)).getOrElse(Left("No CellRecord version found"))
    } catch {
      case e: Exception => Left(e.toString())
    }
  }

  def getAuthToken(host: String, port: Int, userName: String, password: String) = {

    try {
      val login = (Pager.makeUrl(host, port, "sessions").as_!(userNameWithSystemSuffix(userName), password) <:<
        Map(acceptHeader)).POST

      logDebug(login.toRequest.getMethod + " " + login.toRequest.getUrl)
      val fresp = Http(login)
      val response = fresp()
      response.getStatusCode match {
        // The token is the value of the auth header on a 200 response.
        case 200 => Right(response.getHeader(authHdrName))
        case 401 => Left("Invalid credentials for vCloud Director Server");
        case _ => Left(response.getStatusText);
      }
    } catch {
      case e: Exception => {
        logError(e.getMessage, e);
        // Return the root cause message
        val rootCause = Option(ExceptionUtils.getRootCause(e)).getOrElse(e)
        Left(rootCause.getMessage());
      }
    }
  }

  private val failedAttempts = new mutable.HashMap[String, Int]()

  /* fallback pass rate used when the configured org pass rate is out of range */
  var defaultOrgPassRate = 80;

}
