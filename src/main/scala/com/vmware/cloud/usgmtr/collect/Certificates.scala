/*
 * Checks a server's certificate before connecting, with three outcomes. A certificate from
 * CertUtil.checkCert is sent through ServiceSender as a request to accept it, and continue is not
 * run. No certificate means continue runs. A failed check sends an error notice and does neither.
 * The vCenter variant also checks the PSC endpoint and compares MD5 digests. From that it sends
 * either one acceptance request or a list of two.
 */
package com.vmware.cloud.usgmtr.collect

import com.vmware.cloud.usgmtr.apimsg.{CertificateListToAccept, CertificateToAccept, HostPortCertificate, TestingCredentials}
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.commons.{ServerType, UmMessageType}

trait Certificates extends UmServiceNotifier {
  /**
   * continue runs only when the vCenter check reports no certificate. The PSC result matters only
   * once a vCenter certificate exists.
   */
  protected def checkVCenterCertificatesAndContinue(host: String,
                                                    port: Int,
                                                    pscHost: String,
                                                    pscPort: Int,
                                                    other: Option[Any],
                                                    credentials: Option[TestingCredentials],
                                                    continue: () => Unit
                                                   ) {

    CertUtil.checkCert(host, port) match {
      case Left(error) =>
        sendNotice(s"There was a problem checking the certificate for $host:$port. $error",
          UmMessageType.Error)

      case Right(certificateOpt) =>
        certificateOpt match {
          case Some(vcenterCertificate) =>
            // So we have a message to confirm the vCenter certificate
            // But if PSC is on separate server from vCenter we need to check its certificate too
            val hostPSC = if (pscHost.isEmpty) host else pscHost
            CertUtil.checkCert(hostPSC, pscPort) match {
              case Right(Some(pscCertificate)) =>
                // Okay so there is a PSC certificate too
                // Check whether it matches the vCenter one
                val vcenterCertMD5 = CertUtil.getDigest(vcenterCertificate, "MD5")
                val pscCertMD5 = CertUtil.getDigest(pscCertificate, "MD5")
                // Equal MD5 digests count as one certificate, so only one acceptance is requested,
                // for host and port.
                if (pscCertMD5 == vcenterCertMD5) {
                  // this is the same server with the same certificate
                  ServiceSender.send(
                    CertificateToAccept(State.providerId, ServerType.vcServers, host, port,
                      vcenterCertificate, other, credentials)
                  )
                } else {
                  // These are physically different servers even if they have the same name
                  val certs = Array(
                    HostPortCertificate(host, port, vcenterCertificate),
                    HostPortCertificate(hostPSC, pscPort, pscCertificate)
                  )
                  ServiceSender.send(
                    CertificateListToAccept(State.providerId, ServerType.vcServers,
                      certs, other, credentials)
                  )
                }
              // A failed PSC check or a missing PSC certificate falls back to requesting the
              // vCenter certificate alone, and the PSC error is not reported.
              case _ =>
                ServiceSender.send(
                  CertificateToAccept(State.providerId, ServerType.vcServers, host, port,
                    vcenterCertificate, other, credentials)
                )
            }

          case None =>
            continue()
        }
    }
  }

  /**
   * This single-endpoint form passes serverType through to CertificateToAccept and has no second
   * certificate to compare.
   */
  protected def checkCertAndContinue(serverType: ServerType.Value,
                                     host: String,
                                     port: Int,
                                     other: Option[Any],
                                     opCreds: Option[TestingCredentials],
                                     continue: () => Unit) {
    CertUtil.checkCert(host, port) match {
      case Left(error) =>
        sendNotice(s"There was a problem checking the certificate for $host:$port. $error",
          UmMessageType.Error)

      case Right(certificateOpt) =>
        certificateOpt match {
          case Some(certificate) =>
            ServiceSender.send(
              CertificateToAccept(State.providerId, serverType, host, port, certificate,
                other, opCreds)
            )

          case None =>
            continue()
        }
    }
  }
}
