/*
 * Groups a host name, port number and X509 certificate into one value.
 */
package com.vmware.cloud.usgmtr.apimsg

import java.security.cert.X509Certificate

case class HostPortCertificate(host: String, port: Int, cert: X509Certificate)
