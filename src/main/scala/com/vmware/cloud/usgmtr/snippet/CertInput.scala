/*
 * Groups one server's connection details with its X509 certificate and optional testing
 * credentials into one immutable value.
 */
package com.vmware.cloud.usgmtr.snippet

import java.security.cert.X509Certificate

import com.vmware.cloud.usgmtr.apimsg.TestingCredentials
import com.vmware.cloud.usgmtr.commons.ServerType

/**
 * The other field is typed Any, so reading it needs a runtime type match.
 */
case class CertInput(providerId: Int, serverType: ServerType.Value, host: String, port: Int,
                     opCreds: Option[TestingCredentials], other: Option[Any], certificate: X509Certificate)
