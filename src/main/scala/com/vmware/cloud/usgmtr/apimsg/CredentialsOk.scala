/*
 * Record of a provider's server (type, host, port) with optional extra data, testing credentials
 * and observed server data.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.commons.ServerType

/**
 * Unlike the other messages here, it does not extend ApiMessage.
 */
case class CredentialsOk(
                        providerId: Int,
                        serverType: ServerType.Value,
                        host: String,
                        port: Int,
                        other: Option[Any],
                        opCreds: Option[TestingCredentials],
                        serverObservedData: Option[ServerObservedData]
                        )
