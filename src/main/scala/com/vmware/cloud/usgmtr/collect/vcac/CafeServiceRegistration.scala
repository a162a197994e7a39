package com.vmware.cloud.usgmtr.collect.vcac

import com.vmware.cafe.registration.{RegistrationService, ServiceIdentity}
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.collect.vcac.VcacConsts._
import com.vmware.vcac.componentregistry.rest.stubs.EndPointProtocol
import com.vmware.vcac.core.componentregistry.rest.client.{RestClientEndPointFactory, ServiceSpecFactory}
import com.vmware.vcac.platform.security.CertificateHandle
import com.vmware.vcac.platform.service.config.mock.MockComponentRegistryConnectionInfoProviderImpl

class CafeServiceRegistration(serviceHost: String, vcacCafeHost: String, solutionUser: String) extends Loggable {
  import CafeServiceRegistration._

  private val COMPONENT_REGISTRY_URL = "https://" + vcacCafeHost + "/component-registry/"
  private val restClientEndPointFactory: RestClientEndPointFactory = new RestClientEndPointFactory(new MockComponentRegistryConnectionInfoProviderImpl(COMPONENT_REGISTRY_URL, null))
  /**
   * Fields are set up in order, so the certificate exists before serviceIdentity below takes it.
   */
  val solutionCertificateHandle: CertificateHandle = generateCertificate(solutionUser)
  private val serviceIdentity: ServiceIdentity = new ServiceIdentity(SERVICE_NAME, solutionUser, solutionCertificateHandle)

  def registerServiceInCafe(ssoAdminUser: String, ssoAdminPassword: String): Unit = {
    val registrationService = new RegistrationService(serviceIdentity, restClientEndPointFactory)
    registrationService.registerSsoSolutionProvider(ssoAdminUser, ssoAdminPassword)
    logDebug(s"Registered solution provider in $vcacCafeHost")

    val serviceSpecFactory: ServiceSpecFactory = createServiceSpecFactory
    val servId: String = registrationService.registerServiceInComponentRegistry(serviceSpecFactory)
    logDebug(s"Registered Service in $vcacCafeHost with Component Registry for other dependent services to find it.")

    // Throws IllegalArgumentException if the registry gave back no id, so a null id is reported as
    // a failure.
    org.springframework.util.Assert.notNull(servId)
  }

  private def createServiceSpecFactory: ServiceSpecFactory = {
    val factory: ServiceSpecFactory = new ServiceSpecFactory(SERVICE_NAME, PRODUCT_ID, TYPE_ID)
    factory.setServiceHost(serviceHost)
    factory.setServiceSolutionUser(serviceIdentity.getSolutionUser)
    // With PRODUCT_ID "p" and TYPE_ID "t", this gives "p.t.api".
    val serviceEndPointTypeId: String = String.format("%s.%s.%s",PRODUCT_ID, TYPE_ID, "api")
    val serviceEndPointPath: String = "api"
    factory.addEndPoint(serviceEndPointTypeId, EndPointProtocol.REST, serviceEndPointPath, Array[String]())
    factory
  }
}

object CafeServiceRegistration {
  def generateCertificate(certificateAlias: String): CertificateHandle = {
    val solutionCertificateHandle: CertificateHandle = new CertificateHandle(new CafeCertManager, certificateAlias)
    // The subject is built from the alias, so alias "svc-1" gives "CN=svc-1".
    solutionCertificateHandle.generate(s"CN=$certificateAlias")
    solutionCertificateHandle
  }

  /**
   * Unlike generateCertificate, this generates nothing; it only binds the alias to a manager
   * loaded from the key file.
   */
  def getCertificateHandle(certificateAlias: String): CertificateHandle = {
    new CertificateHandle(new CafeCertManager, certificateAlias)
  }
}
