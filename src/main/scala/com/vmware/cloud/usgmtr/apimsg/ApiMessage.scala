/*
 * Declares the base class for API messages and one message that carries host certificates to
 * accept for a provider.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.commons.ServerType

abstract class ApiMessage()

/**
 * Also marked PassToVcSaver; other and opCreds are optional.
 */
case class CertificateListToAccept(val providerId: Int, val serverType: ServerType.Value, val hostPortCerts: Array[HostPortCertificate],
    val other: Option[Any], val opCreds: Option[TestingCredentials]
) extends ApiMessage with PassToVcSaver
