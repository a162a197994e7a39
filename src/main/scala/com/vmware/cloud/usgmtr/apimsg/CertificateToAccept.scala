/*
 * An API message carrying one endpoint's X509 certificate with its provider id, server type, host
 * and port.
 */
package com.vmware.cloud.usgmtr.apimsg

import java.security.cert.X509Certificate

import com.vmware.cloud.usgmtr.commons.ServerType

/**
 * Also mixed in with PassToVcSaver; other and opCreds may be None.
 */
case class CertificateToAccept(providerId: Int,
                               serverType: ServerType.Value,
                               host: String,
                               port: Int,
                               cert: X509Certificate,
                               other: Option[Any],
                               opCreds: Option[TestingCredentials]) extends ApiMessage with PassToVcSaver
