/*
 * Two entry points share the solution user name. registerService registers a new service under a
 * random solution user and returns that name in Right, or an error message in Left.
 * getRestClientWithRegService later takes that name as the certificate alias and builds an
 * authenticated RestClient with the existing certificate, without generating a new one.
 */
package com.vmware.cloud.usgmtr.collect.vcac

import com.vmware.cafe.registration.{RegistrationService, ServiceIdentity}
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.collect.vcac.VcacConsts._
import com.vmware.vcac.core.componentregistry.rest.client.RestClientEndPointFactory
import com.vmware.vcac.platform.data.services.RegistryCatalog
import com.vmware.vcac.platform.rest.client.RestClient
import com.vmware.vcac.platform.service.config.mock.MockComponentRegistryConnectionInfoProviderImpl

import java.net.InetAddress
import java.util.UUID

object RegServiceUtil extends Loggable {

  def getRestClientWithRegService(solUser: String, cafeHost: String, regCatalog: RegistryCatalog): RestClient = {
    val restClientEPFactory = new RestClientEndPointFactory(
      new MockComponentRegistryConnectionInfoProviderImpl(s"https://$cafeHost/component-registry/", null))

    logDebug("Creating Certificate Handle for solution user: " + solUser)
    val solutionCertHandle = CafeServiceRegistration.getCertificateHandle(certificateAlias = solUser)
    val servIdentity = new ServiceIdentity(SERVICE_NAME, solUser, solutionCertHandle)
    val regnService = new RegistrationService(servIdentity, restClientEPFactory)

    // Picks the catalog's default endpoint type and authenticates with the credentials that the
    // RegistrationService derives from the solution user's certificate.
    restClientEPFactory.getDefaultRestClientByEndPointType(
      regCatalog.getDefaultEndPointTypeId, regnService.getAuthentication)
  }

  def registerService(cafeHost: String, cafeUser: String, cafePass: String): Product with Serializable with Either[String, String] = {
    val localhost = InetAddress.getLocalHost
    val testHost = s"https://${localhost.getHostAddress}:8443"
    // A random UUID suffix gives each call its own solution user, and with it a separate
    // certificate alias in the key file.
    val solutionUser = String.format("%s-%s",SERVICE_NAME, UUID.randomUUID)
    logInfo(s"Registering service in $cafeHost using solution user $solutionUser")
    try {
      val serviceRegistration = new CafeServiceRegistration(testHost, cafeHost, solutionUser)
      serviceRegistration.registerServiceInCafe(cafeUser, cafePass)
      Right(solutionUser)
    } catch {
      // Only Exception is caught; the message, which names the host, is logged with the stack
      // trace and returned in Left.
      case e: Exception =>
        val msg = s"Error in registering service in café host $cafeHost: ${e.getMessage}"
        logError(msg, e)
        Left(msg)
    }
  }

}
