/*
 * An actor that checks server certificates and credentials and reports the results to Collector as
 * messages or user notices. A CheckCertificate passes a continuation to checkCertAndContinue, and
 * that continuation tests each supplied credential according to the server type. A
 * StartSaveVcEvent checks the vCenter and PSC certificates, tests the login asynchronously, then
 * handles the SRM and vROps extension certificates. An SRM certificate with no thumbprint to
 * compare is sent to the user to accept and parked in pendingSrmSaves until a SaveCertificate for
 * that host arrives.
 */
package com.vmware.cloud.usgmtr.collect.vc

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.future
import scala.util.Left
import scala.util.Right

import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.apimsg.CertificateToAccept
import com.vmware.cloud.usgmtr.apimsg.CheckCertificate
import com.vmware.cloud.usgmtr.apimsg.CheckVcopsCreds
import com.vmware.cloud.usgmtr.apimsg.CheckVropsCreds
import com.vmware.cloud.usgmtr.apimsg.CredentialsOk
import com.vmware.cloud.usgmtr.apimsg.NotifySrmCertSaved
import com.vmware.cloud.usgmtr.apimsg.NotifyVcLoginTestResult
import com.vmware.cloud.usgmtr.apimsg.NsxCred
import com.vmware.cloud.usgmtr.apimsg.ObservedVersion
import com.vmware.cloud.usgmtr.apimsg.SaveCertificate
import com.vmware.cloud.usgmtr.apimsg.SrmCertSaved
import com.vmware.cloud.usgmtr.apimsg.StartSaveVcEvent
import com.vmware.cloud.usgmtr.apimsg.VcEnvironment
import com.vmware.cloud.usgmtr.apimsg.VcLoginTestResult
import com.vmware.cloud.usgmtr.apimsg.VcServerObservedDetails
import com.vmware.cloud.usgmtr.apimsg.VraCertOtherInfo
import com.vmware.cloud.usgmtr.apimsg.VraSolutionInfo
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.collect.Certificates
import com.vmware.cloud.usgmtr.collect.Collector
import com.vmware.cloud.usgmtr.collect.State
import com.vmware.cloud.usgmtr.collect.desktone.DesktoneCollector
import com.vmware.cloud.usgmtr.collect.nsx.NsxCollector
import com.vmware.cloud.usgmtr.collect.vcac.RegServiceUtil
import com.vmware.cloud.usgmtr.collect.vcac.VcacCollector
import com.vmware.cloud.usgmtr.collect.vcav.collector.VcavCollector
import com.vmware.cloud.usgmtr.collect.vcd.Vcd
import com.vmware.cloud.usgmtr.collect.vcops.Vcops
import com.vmware.cloud.usgmtr.collect.vrops.Vrops
import com.vmware.cloud.usgmtr.collect.vrops.VropsCollector
import com.vmware.cloud.usgmtr.commons.umhealth.umHealthPing
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.commons.ServerType
import com.vmware.cloud.usgmtr.commons.UmMessageType
import com.vmware.cloud.usgmtr.commons.UrlX.urlToUrlX
import com.vmware.cloud.usgmtr.schema.UmSchema

import akka.actor.Actor

/**
 * The only mutable state is pendingSrmSaves. It is read and written only inside receive, so
 * asynchronous callbacks reach it by sending messages to self.
 */
private[collect] class CollectorSaver extends Actor with Certificates with Loggable {

  /**
   * SRM notifications waiting for the user to accept a certificate, keyed by SRM host. A second
   * entry for the same host replaces the first.
   */
  private var pendingSrmSaves = Map[String, SrmCertSaved]()

  override def receive: Receive = {

    // Exceptions thrown while handling this message are logged as warnings and dropped. If opCreds
    // is None, no credential test runs, and a server type not listed below does nothing.
    case c: CheckCertificate =>
      try {
        checkCertAndContinue(c.serverType, c.host, c.port, c.other, c.opCreds, () => {
          c.serverType match {
            case ServerType.nsxServers =>
              c.opCreds.foreach(creds => {
                sendNotice(s"Testing credentials of ${creds.userName} on ${c.host}:${c.port}", UmMessageType.Info, TypicalExpiresSecs)
                NsxCollector.testCredentials(c.host, c.port, creds.userName, creds.password) match {
                  case Left(error) =>
                    logError(error)
                    sendNotice(error, UmMessageType.Error)
                  case Right(true) =>
                    Collector.send(CredentialsOk(State.providerId, c.serverType, c.host, c.port, c.other, Some(creds), None))
                }
              })

            case ServerType.vcavServers =>
              c.opCreds.foreach(creds => {
                sendNotice(s"Testing credentials of ${creds.userName} on ${c.host}:${c.port}", UmMessageType.Info, TypicalExpiresSecs)

                VcavCollector.testCredentials(c.host, c.port, creds.userName, creds.password) match {
                  case Left(error) =>
                    logError(error)
                    sendNotice(error, UmMessageType.Error)
                  case Right(true) =>
                    // The version is fetched only after the credential test succeeds, in a
                    // separate call with the same credentials.
                    val version = VcavCollector.getVersion(c.host, c.port, creds.userName, creds.password)
                    Collector.send(CredentialsOk(State.providerId, c.serverType, c.host, c.port, c.other, Some(creds), Some(ObservedVersion(version))))
                }
              })

            case ServerType.vcacServers =>
              c.opCreds.foreach(creds => {
                c.other match {
                  // Only a VraCertOtherInfo payload starts the vRA test. Any other value of other,
                  // or None, does nothing and sends no notice.
                  case Some(vraCertOtherInfo: VraCertOtherInfo) =>
                    sendNotice(s"Testing credentials of ${creds.userName} on ${c.host}:${c.port}", UmMessageType.Info, TypicalExpiresSecs)

                    val vcacCollectorRes = VcacCollector.testCollectOneServer(c.host, c.port, creds.userName, creds.password, true)
                    vcacCollectorRes match {
                      case Left(error) =>
                        logError(error)
                        sendNotice(error, UmMessageType.Error)
                      case Right(_) =>
                        // The service is registered with the cafe host only after the collection
                        // test succeeds. The returned solution user is included in the
                        // VraSolutionInfo of CredentialsOk.
                        RegServiceUtil.registerService(vraCertOtherInfo.cafeHost, vraCertOtherInfo.cafeUser, vraCertOtherInfo.cafePass) match {
                          case Left(error) =>
                            logError(error)
                            sendNotice(error, UmMessageType.Error)
                          case Right(solUser) =>
                            Collector.send(CredentialsOk(State.providerId, ServerType.vcacServers, c.host, c.port, c.other, Some(creds),
                                                         Some(VraSolutionInfo(vraCertOtherInfo.vraServerId, vraCertOtherInfo.cafeHost, solUser))))
                        }
                    }
                  case _ =>
                }
              })

            case ServerType.vcdServers =>
              c.opCreds.foreach(creds => {
                sendNotice(s"Testing credentials of ${creds.userName} on ${c.host}:${c.port}", UmMessageType.Info, TypicalExpiresSecs)

                // The login gives an auth token, and the cell version read with that token becomes
                // the ObservedVersion.
                Vcd.getAuthToken(c.host, c.port, creds.userName, creds.password) match {
                  case Left(error) =>
                    sendNotice(error, UmMessageType.Error)
                  case Right(authToken) =>
                    Vcd.cellVersion(c.host, c.port, authToken) match {
                      case Left(error) =>
                        logError(error)
                        sendNotice(error, UmMessageType.Error)
                      case Right(version) =>
                        Collector.send(CredentialsOk(State.providerId, c.serverType, c.host, c.port, c.other, Some(creds), Some(ObservedVersion(version))))
                    }
                }
              })

            case ServerType.horizonDaasServers =>
              c.opCreds.foreach(creds => {
                sendNotice(s"Testing credentials of ${creds.userName} on ${c.host}:${c.port}", UmMessageType.Info, TypicalExpiresSecs)

                // This test uses only the host and credentials; the port is used only in the
                // CredentialsOk message.
                DesktoneCollector.collectOneServer(c.host, creds.userName, creds.password) match {
                  case Left(error) =>
                    logError(error)
                    sendNotice(error, UmMessageType.Error)
                  case Right(_) =>
                    Collector.send(CredentialsOk(State.providerId, c.serverType, c.host, c.port, c.other, Some(creds), None))
                }
              })

            case _ =>
          }
        })
      } catch {
        case e: Exception =>
          logWarn(s"Unable to process CheckCertificate for ${c.host}", e)
      }

    // The vCenter and PSC certificates are checked before the continuation tests the login; this
    // handler has no try/catch.
    case c: StartSaveVcEvent =>
      checkVCenterCertificatesAndContinue(c.host, c.port, c.pscHost, c.pscPort, None, None, () => {
        sendNotice(s"Testing login of ${c.userName} on ${c.host}:${c.port}", UmMessageType.Info, TypicalExpiresSecs)
        // onSuccess reacts only to a future that completes normally. A failed future produces no
        // notice, and this callback runs on the global execution context, not the actor.
        LoginTester.testAsync(c.host, c.port, c.userName, c.password).onSuccess {
          case Left(err) => // Login failed
            logError(err)
            sendNotice(err, UmMessageType.Error)
          case Right(lr: LoginTester.Results) =>
            // The environment is always reported as Alone.
            val vcEnvironment = VcEnvironment.Alone
            Collector.send(NotifyVcLoginTestResult(
              State.providerId,
              VcLoginTestResult(c.host, VcServerObservedDetails(lr.instanceUuid, lr.fullName, lr.version, vcEnvironment))))

            // Extension certificates are handled only after a successful login.
            processExtensionCerts(c, c.opNsxCred, lr)
        }
      })

    case s: SaveCertificate =>
      CertUtil.saveCert(s.cert, s.host)

      // For vCenter and SRM types, saving releases any parked SRM notification for this host. For
      // a vCenter host with nothing parked, nothing more happens.
      if (Seq(ServerType.vcServers, ServerType.srmServers).contains(s.serverType)) {
        pendingSrmSaves.get(s.host).foreach(cs => {
          sendSrmCertSaved(cs)
          pendingSrmSaves -= s.host
        })
      }
      else
        // Any other type is checked again with the certificate now saved, so the credential test
        // in the CheckCertificate continuation can run.
        self ! CheckCertificate(s.serverType, s.host, s.port, s.opCreds, s.other)

    case creds: CheckVropsCreds =>
      // Only the certificate is checked here; the continuation does nothing.
      checkCertAndContinue(ServerType.vropsServers, creds.server.host, creds.port, None, None, () => {})

    case s: CheckVcopsCreds =>
      // Runs off the actor thread, so the database update and notices happen concurrently with
      // later messages.
      future {
        val opError = VropsCredentialsCheck.checkVcOpsCredentials(s) match {
          case Left(msg) => msg match {
            // The order of cases matters: a message containing both "401" and "404" takes this
            // branch. It clears the stored password and reports bad credentials.
            case _ if msg.contains("401") =>
              transaction {
                update(UmSchema.vcopsServers)(vs => where(vs.host === s.server.host) set(vs.password := ""))
              }
              State.updateVropsPswd(s.server)
              Some("Incorrect username or password")
            // A timeout or not-found error keeps the stored password and reports that the server
            // may be down.
            case _ if msg.contains("408") || msg.contains("404") =>
              logError(s"vROps server ${s.server.host} might be down and the error message is $msg.")
              Some ("vROps server might be down.")
            // Any other error also clears the password, and its text is turned into a
            // certificate-oriented message.
            case _ =>
              logError(msg)
              transaction {
                update(UmSchema.vcopsServers)(vs => where(vs.host === s.server.host) set(vs.password := ""))
              }
              State.updateVropsPswd(s.server)
              Some(CertUtil.translateBadCertMsg(msg))
            }
          case Right(_) =>
            // On success, the server is added to State (delete = false) and no error is reported.
            State.changeServers(Seq(s.server), delete = false)
            None
        }
        // Errors are prefixed with the host. For example, "host1: vROps server might be down." is
        // sent as an Error notice, while success sends an Info notice that expires after 10
        // seconds.
        opError.map { errMsg =>
          val msg = s"${s.server.host}: $errMsg"
          sendNotice(msg, UmMessageType.Error)
        }.getOrElse(
          sendNotice(s"Credentials for ${s.server.host} are correct", UmMessageType.Info, Some(10))
        )
      }

    // Sent by processExtensionCerts from the login callback, so this map is changed only while the
    // actor handles a message.
    case (host: String, cs: SrmCertSaved) =>
      pendingSrmSaves += (host -> cs)

    case m: umHealthPing =>
      // A health ping is answered with the ping's own response string.
      sender ! m.respondStr
  }

  private def sendSrmCertSaved(srmCertSaved: SrmCertSaved): Unit = {
    Collector.send(NotifySrmCertSaved(srmCertSaved))
  }

  /**
   * Each SRM extension certificate is checked at the host and port of its server URL. An already
   * saved certificate gets an immediate notification. A fetched certificate is saved only if its
   * SHA1 digest matches the extension thumbprint, ignoring case. If the extension has no
   * thumbprint, the notification is parked and the user is asked to accept the certificate.
   */
  private def processExtensionCerts(ev: StartSaveVcEvent, opNsxCred: Option[NsxCred], lr: LoginTester.Results): Unit = {

    withSrmExt(lr.opSrmExtensionInfo, (ei: Seq[ExtensionInfo], numSrms: Int) => {
      ei.foreach(sei => {
        val url = sei.serverUrl
        // numSrms is the size of the whole extension list, so every SrmCertSaved from one login
        // carries the same count.
        val srmCertSaved = SrmCertSaved(ev.host, url.getHost, ev.opSelectedSrmPeerVcId, sei, numSrms)
        val srmPort = url.port
        CertUtil.checkCert(url.getHost, srmPort) match {
          case Left(error) =>
            logError(error)
            // The error notice names the vCenter host, not the SRM host that failed.
            sendNotice(s"There was a problem checking the certificate for ${ev.host}", UmMessageType.Error)
          case Right(opCert) =>
            opCert match {
              case None => // Cert is already saved
                sendSrmCertSaved(srmCertSaved)
              case Some(cert) =>
                // expect SRM thumbprint in extension data
                val x509Cert: java.security.cert.X509Certificate = cert
                val actualSha1Thumb = CertUtil.getDigest(x509Cert, "SHA1")
                sei.serverSha1Thumb match {
                  case Some(extThumb) =>
                    if (actualSha1Thumb.equalsIgnoreCase(extThumb)) {
                      CertUtil.saveCert(x509Cert, url.getHost)
                      sendSrmCertSaved(srmCertSaved)
                    } else {
                      val warningMessage = s"SHA1 thumbprint of SRM server $url, $actualSha1Thumb, does not match that from the vCenter Server extension, ${sei.serverSha1Thumb}"
                      logWarn(warningMessage)
                      sendNotice(warningMessage, UmMessageType.Warning)
                    }
                  case None =>
                    // The entry is parked before the user is asked, so the SaveCertificate that
                    // follows acceptance can find it.
                    self ! ((url.getHost, srmCertSaved))
                    Collector.send(CertificateToAccept(State.providerId, ServerType.srmServers, url.getHost, srmPort, x509Cert, other = None, opCreds = None))
                    // Dealing with the response from the user that certificate is to be accepted, is done in a separate Actor's case block.
                }
            }
        }
      })
    })

    withExt(lr.opVcopsExtensionInfo, (ei: ExtensionInfo, url: java.net.URL) => {
      // The vROps extension certificate is checked only when the login results carry that
      // extension, and the continuation does nothing.
      checkCertAndContinue(ServerType.vropsServers, url.getHost, url.port, None, None, () => {})
    })
  }

  private def withExt(opEx: Option[ExtensionInfo], f: (ExtensionInfo, java.net.URL) => Unit): Unit = {
    // Calls f only when the extension exists, passing its server URL.
    opEx.foreach(ex => f(ex, ex.serverUrl))
  }

  private def withSrmExt(opSrmExs: Option[Seq[ExtensionInfo]], f: (Seq[ExtensionInfo], Int) => Unit): Unit = {
    // An empty list still calls f with a count of 0, and f then iterates over nothing.
    opSrmExs.foreach(srmExs => f(srmExs, srmExs.size))
  }
}

/**
 * Vrops.isVrops chooses between the vROps check (reading the edition) and the vCOps check (listing
 * VM names). A Left carries the error text that CollectorSaver matches against HTTP status codes,
 * and the Right value is ignored.
 */
object VropsCredentialsCheck extends Loggable {
  def checkVcOpsCredentials(s: CheckVcopsCreds): Either[String, Object] = {
    logInfo(s"Start to check vROps/vCOps ${s.server} credential")
    if (Vrops.isVrops(s.server))
      new VropsCollector(s.server.host, s.server.userName, s.server.password).edition   // Check vROps credentials
    else
      Vcops.getVmNames(s.server.host, s.server.version, s.server.userName, s.server.password) // Check vCOps credentials
  }
}
