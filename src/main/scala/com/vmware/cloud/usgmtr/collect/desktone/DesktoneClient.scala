/*
 * Reads desktop and session usage per tenant from a Desktone REST service. Building a
 * DesktoneClient fetches the platform document at once to learn the login URI and API version, and
 * those values fix every later URL. A failure there is logged and kept in errorMsg rather than
 * thrown. getUsage then logs in through getAuthToken and reuses the returned Authorization header
 * for each GET made by getAndParseWithAuthHeader. It joins organizations, desktop models, model
 * quotas and per-tenant session quotas, then subtracts a session-model count read from the
 * database. Every HTTP call blocks until its future completes.
 */
package com.vmware.cloud.usgmtr.collect.desktone

import com.vmware.cloud.usgmtr.schema.UmSchema
import dispatch.Defaults._
import dispatch._
import org.squeryl.PrimitiveTypeMode._

import scala.xml.{Elem, Node, NodeSeq, PrettyPrinter}
import scalaz.Scalaz._
import com.vmware.cloud.usgmtr.commons.{Loggable, UmHttp}

/**
 * One tenant's desktop VM count and session quota; either is 0 when the tenant has no matching
 * quota.
 */
case class DaasTenantUsage(name: String, desktop: Int, session: Int)

/**
 * desktop is all model quotas minus the stored session-model count; session is the sum of all
 * tenants' session quotas.
 */
case class DaasUsage(desktop: Int, session: Int, tenantUsages: Iterable[DaasTenantUsage])

/**
 * Constructing an instance makes a network call, because loginUrl and version are computed
 * eagerly.
 */
case class DesktoneClient(server: String, username: String, passwd: String, domain: String) extends Loggable {
    private val AuthHeaderName = "Authorization"

    private val platformUrl = s"https://${server}/dt-rest/system/platform"

    /**
     * Set only by getLoginUri on failure; getUsage returns it when loginUrl is None.
     */
    private var _errorMsg: Option[String] = none

    def errorMsg: Option[String] = _errorMsg

    /**
     * This must stay below platformUrl and _errorMsg: declared earlier, getLoginUri would see a
     * null URL, and a later _errorMsg initializer would reset the recorded error to none. A Right
     * always carries Some, so the .get cannot fail.
     */
    private val (loginUrl, version): (Option[String], String) = getLoginUri match {
        case Right(loginInfo) => (Some(loginInfo._1.get), loginInfo._2)
        case Left(err) => {
            logError(err)
            (None, "")
        }
    }

    private val urlStart: String = s"https://${server}/dt-rest/${version}"

    private def getLoginUri: Either[String, (Option[String], String)] = {
        val msg = s"Error getting login url for Desktone: ${server}: "
        var ver: String = ""

        try {
            val uri = url(platformUrl)
            val res = UmHttp.Http(uri.OK(dispatch.as.xml.Elem))
            val verRes = enrichFuture(res)()
            // Joins the id attributes of all DtVersion elements; the result is empty when none
            // exist.
            ver = (verRes \\ "DtVersion").map(_ \ "@id").mkString("")
            val loginUri = (verRes \\ "loginURI").map(_.text).mkString("")
            // A response with no loginURI is treated as an error, and the whole XML is put into
            // the message.
            if (loginUri.isEmpty()) {
                _errorMsg = Some(s"${msg} ${verRes}")
                Left(_errorMsg.get)
            }
            else {
                Right((Some(loginUri), ver))
            }
        } catch {
            case exc: Exception => {
                _errorMsg = Some(s"${msg}${exc.getMessage()}")
                Left(_errorMsg.get)
            }
        }
    }

    def getUsage: Either[String, DaasUsage] = {

        loginUrl match {
            // loginUrl is None only after getLoginUri returned Left, which always set _errorMsg
            // first.
            case None => Left(_errorMsg.get)

            case Some(loginUri) => {
                getAuthToken(loginUri) match {
                    case Left(msg) => Left(s"Unable to get Horizon DaaS auth token: ${msg}")
                    case Right(token: String) => {
                        val authHeader = Map(AuthHeaderName -> token)
                        // Partial application binds the token, so each call below needs only the
                        // URL tail.
                        val getAndParse = getAndParseWithAuthHeader(authHeader) _

                        try {
                            case class DesktopModel(id: String, name: String, `type`: String, enabled: Boolean)

                            case class DesktopModelQuota(modelName: String, orgId: String, vmCount: Int)

                            // text of the first child (or attribute) with the given name
                            def childText(elem: Node, arg: String): Option[String] = (elem \ arg).map(_.text).headOption

                            // create a list of tenant ids paired with tenant names
                            val orgNamesById: Map[String, String] =
                                (getAndParse("security/manager/organizations") \ "DtOrganization").flatMap(org =>
                                    childText(org, "@id").flatMap(orgId =>
                                        childText(org, "name").map(orgName =>
                                            orgId -> orgName))
                                ).toMap
                            logDebug(s"Tenants by ID: ${orgNamesById}")

                            val desktopModels: NodeSeq = getAndParse("infrastructure/manager/models") \ "DtDesktopModel"
                            // A model is skipped unless it has all four of id, name, type and
                            // enabled; enabled is true only for the exact text "true".
                            val desktopModelsParsed = desktopModels.flatMap(model => {
                                for {
                                    id <- childText(model, "@id")
                                    name <- childText(model, "name")
                                    mtype <- childText(model, "type")
                                    enabled <- childText(model, "enabled")

                                } yield DesktopModel(id, name, mtype, enabled == "true")
                            })
                            logDebug(s"Desktop models: ${desktopModelsParsed}")
                            val desktopModelsById: Map[String, DesktopModel] = desktopModelsParsed.map(m => (m.id -> m)).toMap

                            val desktopModelQuotas: NodeSeq = getAndParse("infrastructure/manager/quotas") \ "DtDesktopModelQuota"
                            val desktopModelQuotasParsed: Seq[DesktopModelQuota] = desktopModelQuotas.flatMap(q => {
                                for {
                                    modelId <- childText(q, "desktopModelId")
                                    model <- desktopModelsById.get(modelId)
                                    // A quota is dropped if its model id is unknown or the model
                                    // is named normal or utility, compared case-insensitively.
                                    if !(Seq("normal", "utility").exists(_.equalsIgnoreCase(model.name)))  // ignore utility servers + non-desktop machines
                                    orgId <- childText(q, "organizationId")
                                    // Non-numeric text makes toInt throw, which the outer catch
                                    // turns into a Left for the whole call.
                                    vmCount <- childText(q, "vmCount").map(_.toInt)

                                } yield DesktopModelQuota(model.name, orgId, vmCount)
                            })
                            logDebug(s"Desktop quotas: ${desktopModelQuotasParsed}")

                            // Sums vmCount per organization; for example, quotas of 10 and 5 for
                            // org A give A -> 15.
                            val desktopModelQuotaByOrgId: Map[String, Int] =
                                desktopModelQuotasParsed.groupBy(_.orgId).mapValues(_.map(_.vmCount)).map(modCount =>
                                    modCount._1 -> modCount._2.sum)

                            // Makes one request per known tenant. Keys come from the orgId in each
                            // response rather than from the requested id, and when keys repeat,
                            // toMap keeps the last one.
                            val sessionQuotaByOrgId: Map[String, Int] = orgNamesById.keys.flatMap(
                                orgId => getAndParse(s"infrastructure/manager/retrieve/sessionquotafortenant?orgId=${orgId}") \\ "DtSessionQuota" flatMap (sessionQuota => {
                                    for {
                                        orgId <- childText(sessionQuota, "orgId")
                                        quota <- childText(sessionQuota, "quota").map(_.toInt)
                                    } yield orgId -> quota
                                })).toMap
                            logDebug(s"Session quotas by tenant ID: ${sessionQuotaByOrgId}")

                            // Here we subtract session VMs from desktop VMs.
                            var desktopModelQuotaTotal = 0
                            var numSession = 0
                            // Reads sessionModels from the first desktoneServers row whose host
                            // matches this server; numSession stays 0 when no row matches.
                            transaction {
                                val numSessionModels = from(UmSchema.desktoneServers)(s =>
                                    where(s.host === server)
                                      select s.sessionModels)
                                if (numSessionModels.headOption.isDefined) {
                                    numSession = numSessionModels.toSeq(0)
                                }
                            }
                            // Only organizations from the organizations list appear here, but the
                            // totals below also count quotas of organizations missing from that
                            // list.
                            val tenantUsage = orgNamesById.map({
                                case (orgId, orgName) =>
                                    DaasTenantUsage(name = orgName,
                                        desktop = desktopModelQuotaByOrgId.getOrElse(orgId, 0),
                                        session = sessionQuotaByOrgId.getOrElse(orgId, 0))
                            })
                            // For example, quotas of 15 and 5 with 4 session models give a desktop
                            // total of 16.
                            desktopModelQuotaTotal = desktopModelQuotaByOrgId.values.sum - numSession

                            val daasUsage = DaasUsage(
                                desktop = desktopModelQuotaTotal,
                                session = sessionQuotaByOrgId.values.sum,
                                tenantUsages = tenantUsage)

                            logDebug(s"DaaS usage: ${daasUsage}")
                            Right(daasUsage)
                        }
                        catch {
                            case e: Exception =>
                                Left(s"Error getting Usage Stats for: ${server}  ${e.getMessage}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts domain, user and pw as query parameters and returns the Authorization response header
     * as the token. No OK handler is used, so a non-2xx reply becomes a Left carrying its status
     * instead of an exception.
     */
    def getAuthToken(loginUri: String) = {
        val msgPrefix = s"Can't get authorization token for ${server}: "
        try {
            val desktoneUrl = s"https://${server}/dt-rest${loginUri}"
            val desktoneLogin = url(desktoneUrl) <<? Map("domain" -> domain, "user" -> username, "pw" -> passwd)
            val fresp = UmHttp.Http(desktoneLogin.POST)

            val response = enrichFuture(fresp)()
            // Integer division accepts any 2xx status; for example, 204 / 100 is 2.
            if (response.getStatusCode / 100 == 2) {
                Right(response.getHeader(AuthHeaderName))
            }
            else {
                Left(s"${msgPrefix}${response.getStatusCode()} ${response.getStatusText()}")
            }
        }
        catch {
            case e: Exception =>
                Left(msgPrefix + e.toString)
        }
    }

    /**
     * The OK handler fails the future on a non-2xx reply, so the exception reaches getUsage's
     * catch. The body is logged pretty-printed at trace level before it is returned.
     */
    private def getAndParseWithAuthHeader(authHeader: Map[String, String])(urlTail: String): Elem = {
        val printer = new PrettyPrinter(width = 120, step = 2)
        val urlStr = s"${urlStart}/${urlTail}"
        logDebug(s"Calling ${urlStr}")
        val u = url(urlStr) <:< authHeader
        val resFuture = UmHttp.Http(u.OK(dispatch.as.xml.Elem))
        val orgList = enrichFuture(resFuture)()
        logTrace(printer.format(orgList))
        orgList
    }
}
