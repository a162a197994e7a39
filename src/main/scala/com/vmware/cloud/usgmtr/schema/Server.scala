/*
 * Common fields for an encryptable server: host, credentials and an active flag.
 */
package com.vmware.cloud.usgmtr.schema

import com.vmware.cloud.usgmtr.commons.Encryptable

abstract class Server extends Encryptable {
    val active: Boolean
    val host: String
    val userName: String
    val password: String
}
