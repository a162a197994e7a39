/*
 * Connects to one vCenter endpoint over the vSphere SOAP API and logs in either with a signed SSO
 * SAML token or with user name and password. It then reads the server's license assignments and
 * extension list. Construction does network work up front: it builds the VIM context and token,
 * exports the SAML token to DOM, and fetches the service content whose about info gives the API
 * type and version. logIn must run before the license and extension queries, and withLogin wraps a
 * block between logIn and logOut. On the SSO path, logIn also opens the storage policy (PBM)
 * endpoint, groups vSAN profiles by erasure coding and IOPS limit, collects compliant VMs per
 * feature and sends them through ServiceSender.
 */
package com.vmware.cloud.usgmtr.collect.vc

import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util

import javax.xml.ws.soap.{SOAPFaultException => ServerSOAPFaultException}
import com.vmware.apputils.NewHeaderHandlerResolver
import com.vmware.cloud.usgmtr.apimsg.{SaveStorageFeatureStatus, VcServerT}
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.collect.ServiceSender
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.collect.{AnyLicense, AnyLicenses}
import com.vmware.identity.token.impl.SamlTokenImpl
import com.vmware.pbm.{PbmCapabilityConstraintInstance, PbmCapabilityInstance, PbmCapabilityProfile, PbmCapabilityPropertyInstance, PbmCapabilitySubProfile, PbmCapabilitySubProfileConstraints, PbmProfile, PbmProfileResourceType, PbmProfileResourceTypeEnum, PbmService}
import com.vmware.spbm.connection.VcSessionHandler
import com.vmware.sso.client.soaphandlers.{HeaderHandlerResolver, SamlTokenHandler, TimeStampHandler, WsSecuritySignatureAssertionHandler}
import com.vmware.sso.client.utils.{SecurityUtil, Utils}
import javax.xml.transform.dom.DOMResult
import javax.xml.ws.BindingProvider
import javax.xml.ws.handler.MessageContext
import com.vmware.um.phservice.collector.{VimContextFactory, VimContextWithToken}
import com.vmware.vim.sso.client.SamlToken
import com.vmware.vim25.{AboutInfo, ArrayOfExtension, Extension, InternalVimPortType, InternalVimService, LicenseAssignmentManagerLicenseAssignment, ManagedObjectReference, ServiceContent}
import com.vmware.vsphere.soaphandlers.HeaderCookieExtractionHandler
import org.w3c.dom.Element
import scala.collection.JavaConverters._
import scala.collection.JavaConversions
import scala.collection.mutable.ArrayBuffer

class VCenterConnector(vcServer: VcServerT, tryLoginWithSso: Boolean) extends Loggable {

  // These run at construction, before the token request and the service-content call below, so
  // every HTTPS call this instance makes comes after them.
  CertUtil.attachTrustManager()
  CertUtil.disableHostnameVerification()

  var ssoToken: Element = null
  /**
   * A fresh key pair and certificate for each connector; on the SSO path logIn signs requests with
   * this private key and certificate.
   */
  val keyCert: SecurityUtil = SecurityUtil.generateKeyCertPair
  val userCertificate: X509Certificate = keyCert.getUserCert
  val privateKey: PrivateKey = keyCert.getPrivateKey

  val host = vcServer.host
  val port = vcServer.port
  val userName = vcServer.userName
  val password = vcServer.password
  /**
   * Starts as the caller's choice and is forced to false below when the VIM context has no SSO
   * token provider; every later branch reads this field, not the constructor argument.
   */
  var ssoSupported = tryLoginWithSso

  var startTime = System.currentTimeMillis()

  var vimContextWithToken: VimContextWithToken = null
  try {
    vimContextWithToken = VimContextFactory.buildVimContextAndGetToken(vcServer)
  } catch {
    case ex: ServerSOAPFaultException =>
      throw new IllegalStateException("Time between the vCenter and the SSO server might not be in sync. Please NTP configure the vCenter.", ex)
    case t: Throwable =>
      throw new IllegalStateException("Error in getting an SSO token.", t)
  }

  if (vimContextWithToken != null && vimContextWithToken.getVimContext.getSsoTokenProvider == null) {
    ssoSupported = false
  }

  // Whole seconds from long division, so for example 2500 ms is logged as 2 sec.
  logDebug(s"Init VimContext took ${(System.currentTimeMillis() - startTime) / 1000} sec.")
  logDebug(s"SSO supported: $ssoSupported for VC= $host")

  // On the SSO path a token must exist. It is exported into a DOMResult and the first child
  // element is kept, because SamlTokenHandler and the ID lookup in logIn both take a DOM Element.
  if (ssoSupported) {
    val tokenKeyPair = vimContextWithToken.getTokenKeyPair()
    if (tokenKeyPair == null) {
      throw new IllegalStateException("The SSO is enabled and in the same time a SSO Token cannot be obtained.")
    }
    val token: SamlToken = tokenKeyPair.token
    val dom = new DOMResult()
    token.asInstanceOf[SamlTokenImpl].export(dom)
    ssoToken = dom.getNode.getFirstChild.asInstanceOf[Element]
  }

  val vimService = new InternalVimService()
  val defaultHandler: javax.xml.ws.handler.HandlerResolver = vimService.getHandlerResolver

  val serviceInstanceRef = new ManagedObjectReference() {
    setType("ServiceInstance")
    setValue("ServiceInstance")
  }

  var vimPort: InternalVimPortType = vimService.getInternalVimPort
  var ctxt: java.util.Map[String, Object] = vimPort.asInstanceOf[BindingProvider].getRequestContext
  ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, s"https://${host}:${port}/sdk")
  // Without SSO this port keeps the HTTP session itself, so the cookie from login carries across
  // calls; with SSO, logIn rebuilds the port and turns session keeping on there.
  if (ssoSupported) {
    ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, java.lang.Boolean.FALSE)
  } else {
    ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, java.lang.Boolean.TRUE)
  }

  /**
   * Needs no login and runs during construction, so an unreachable host or a rejected call makes
   * construction throw.
   */
  val serviceContent: ServiceContent = vimPort.retrieveServiceContent(serviceInstanceRef)

  val about: AboutInfo = serviceContent.getAbout

  val isVcenter = about.getApiType == "VirtualCenter"

  val vcVersion = about.getVersion.split("\\.").toList.take(3).map(_.toInt).padTo(3, 0)

  /**
   * Stays empty until logIn fills it.
   */
  var extensions: Map[String, Extension] = Map()

  def logIn(): Unit = logIn(host)

  def logIn(vcHost: String): Unit = {
    logDebug(s"Logging in to $host as user $userName")
    if (ssoSupported) {
      val cookieExtractionHandler = new HeaderCookieExtractionHandler()
      val headerHandlerResolver = new HeaderHandlerResolver()
      headerHandlerResolver.addHandler(new TimeStampHandler())
      headerHandlerResolver.addHandler(new SamlTokenHandler(ssoToken))
      headerHandlerResolver.addHandler(cookieExtractionHandler)
      val wsSecuritySignatureAssertionHandler = new WsSecuritySignatureAssertionHandler(privateKey, userCertificate, Utils.getNodeProperty(ssoToken, "ID"))
      headerHandlerResolver.addHandler(wsSecuritySignatureAssertionHandler)
      // The resolver has to be set before getInternalVimPort is called again, because JAX-WS fixes
      // a port's handler chain when the port proxy is created; the old vimPort would keep the
      // default handlers. The cookie extraction handler keeps the session cookie from the login
      // reply for accessStoragePolicyServer.
      vimService.setHandlerResolver(headerHandlerResolver)
      vimPort = vimService.getInternalVimPort
      ctxt = vimPort.asInstanceOf[BindingProvider].getRequestContext
      ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, s"https://${host}:${port}/sdk")
      ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, java.lang.Boolean.TRUE)
      // Login using SSO
      val loginStr: String = null
      // The call is authenticated only by the timestamp, SAML token and signature headers added by
      // the handlers above.
      vimPort.loginByToken(serviceContent.getSessionManager, loginStr)

      // This replaces vimPort with a port that carries the session cookie, so getExtensions and a
      // later logOut go through that port rather than the signing one.
      accessStoragePolicyServer(cookieExtractionHandler)

    } else {
      vimPort.login(serviceContent.getSessionManager, userName, password, null)
    }
    // The map is rebuilt on every login through whichever port is current at that point.
    extensions = getExtensions
  }

  /**
   * Re-creates a plain VIM port that sends the SSO session cookie as an HTTP header and calls
   * retrieveServiceContent on it. It then passes the quoted cookie value as the session id for the
   * PBM endpoint at /pbm/sdk, reads all storage profiles, and reports which VMs use each feature.
   */
  def accessStoragePolicyServer(cookieExtractionHandler: HeaderCookieExtractionHandler): Unit = {
    val cookie = cookieExtractionHandler.getCookie();
    val vimService = new InternalVimService();
    vimPort = vimService.getInternalVimPort()
    ctxt = vimPort.asInstanceOf[BindingProvider].getRequestContext()
    ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, s"https://${host}:${port}/sdk")
    ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, java.lang.Boolean.TRUE)

    val headers: util.HashMap[String, Object] = new util.HashMap()
    val cookieArr = List(cookie)
    headers.put("Cookie", cookieArr.asJava)
    ctxt.put(MessageContext.HTTP_REQUEST_HEADERS, headers)

    val serviceInstanceRef = new ManagedObjectReference() {
      setType("ServiceInstance");
      setValue("ServiceInstance");
    };

    vimPort.retrieveServiceContent(serviceInstanceRef);
    // The cookie must look like name="value"; ... For example name="abc"; Path=/ gives name="abc",
    // then "abc", then ["", "abc"], so abc is used. A cookie without "=" or quotes throws
    // ArrayIndexOutOfBoundsException.
    var cookiePieces: Array[String] = cookie.split(";")
    cookiePieces = cookiePieces(0).split("=")
    cookiePieces = cookiePieces(1).split("\"")
    val cookiePiece: String = cookiePieces(1)

    // Create PBM Service
    val pbmService = new PbmService()
    val newHeaderHandlerResolver = new NewHeaderHandlerResolver()
    val vcSessionHandler = new VcSessionHandler(cookiePiece)
    newHeaderHandlerResolver.addHandler(vcSessionHandler)
    pbmService.setHandlerResolver(newHeaderHandlerResolver)
    val pbmPort = pbmService.getPbmPort()
    val pbmCtxt: java.util.Map[String, Object] = pbmPort.asInstanceOf[BindingProvider].getRequestContext()
    pbmCtxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, java.lang.Boolean.TRUE);
    pbmCtxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, s"https://${host}:${port}/pbm/sdk")

    val pbmServiceInstanceRef = new ManagedObjectReference() {
      setType("PbmServiceInstance");
      setValue("ServiceInstance");
    };

    var pbmServiceContent = pbmPort.pbmRetrieveServiceContent(pbmServiceInstanceRef)
    val profileManager = pbmServiceContent.getProfileManager

    val pbmProfileResourceType = new PbmProfileResourceType()
    pbmProfileResourceType.setResourceType(PbmProfileResourceTypeEnum.STORAGE.value())

    val profileCategory: String = null // no category filter
    // Get all existing storage policy profile ids
    val profiles = pbmPort.pbmQueryProfile(profileManager, pbmProfileResourceType, profileCategory)
    // With no storage profiles nothing is sent.
    if (profiles != null && profiles.size() > 0) {
      // Get the content of the profiles
      val profileContent = pbmPort.pbmRetrieveContent(profileManager, profiles)
      val profileContentIter = profileContent.iterator

      // Get Candidate list of profiles that might use VSAN
      val pbmProfileCandidates = getCandidateProfiles(profileContentIter)

      // The result holds VM keys: erasure coding users at index 0 and IOPS limit users at index 1.
      val vmUsingFeaturesList = checkVMComplianceWithProfiles(pbmPort, pbmProfileCandidates, profileManager, pbmServiceContent)

      logDebug(s"vSAN of host $host uses the following features: ${vmUsingFeaturesList.mkString(", ")}")
      // Both lists are sent as they are, even when both are empty.
      ServiceSender.send(new SaveStorageFeatureStatus(host, vmUsingFeaturesList))
    }
  }

  def logOut(): Unit = {
    vimPort.logout(serviceContent.getSessionManager)
  }

  /**
   * Returns fn's result. logOut runs even if fn throws, but if logIn throws, neither fn nor logOut
   * runs.
   */
  def withLogin[A](fn: => A) = {
    logIn(host)
    try {
      fn
    } finally {
      logOut()
    }
  }

  def getAllLicenses(vcServer: VcServerT): Seq[AnyLicense] = {
    // This is the major version, for example 6 for 6.7.0. Versions below 6 take the single query.
    val usedVcVersion = vcVersion.lift(0).getOrElse(0)
    val allLicenses: Seq[LicenseAssignmentManagerLicenseAssignment] = {
      if (usedVcVersion < 6) {
        // For VC 5.x we make a single query without instance_uuid
        getLicenseAssignmentManager(serviceContent.getLicenseManager).map { licenseManager =>
          vimPort.queryAssignedLicenses(licenseManager, null).asScala.toSeq
        }.getOrElse(Seq())
      } else {
        // The two answers are concatenated without removing assignments that appear in both.
        getLicenseAssignmentManager(serviceContent.getLicenseManager).map {
          licenseManager =>
            // From VC 6 on we make a query with the instanceUUID and another without
            vimPort.queryAssignedLicensesEx(licenseManager, null, vcServer.instanceUuid).asScala.toSeq ++
              vimPort.queryAssignedLicensesEx(licenseManager, null, null).asScala.toSeq
        }.getOrElse(Seq())
      }
    }
    val headings = "Product Name,Product Version, Entity ID,Entity Display Name,License Name,Cost Unit,Edition Key,License Key,Total,Used"
    // Logs one CSV row per assignment in the order of the headings, sorted by license name; a
    // missing product name or version prints as an empty field.
    logDebug(s"Fetched ${allLicenses.size} licenses of all types from ${vcServer.host}: " +
      s"\n$headings\n" +
      allLicenses.sortBy(_.getAssignedLicense.getName).map { a => {
        val l = a.getAssignedLicense
        val opProductName = AnyLicenses.productName(a)
        val opProductVersion = AnyLicenses.productVersion(a)
        s"${opProductName.getOrElse("")},${opProductVersion.getOrElse("")}, ${a.getEntityId},${a.getEntityDisplayName},${l.getName},${l.getCostUnit},${l.getEditionKey},${l.getLicenseKey},${l.getTotal},${l.getUsed}"
      }}.mkString("\n"))
    AnyLicenses(vcServer.id, allLicenses)
  }

  /**
   * Reads the licenseAssignmentManager property of the license manager through the property
   * collector. It returns None when the result has no "LicenseManager" entry or that entry lacks
   * the property.
   */
  def getLicenseAssignmentManager(licenseManager: ManagedObjectReference): Option[ManagedObjectReference] = {
    val defaultPropCol = serviceContent.getPropertyCollector
    PropertiesRetriever.getProperties(vimPort, defaultPropCol, licenseManager, Seq("licenseAssignmentManager"), licenseManager.getType, None).get("LicenseManager")
      .flatMap(_.propertiesMap.get("licenseAssignmentManager").map(_.asInstanceOf[ManagedObjectReference]))
  }

  /**
   * Returns an empty map when there is no extension manager or no extensionList value. If keys
   * repeat, toMap keeps the later extension.
   */
  private def getExtensions: Map[String, Extension] = {
    val prop = "extensionList"
    val opExtensionsList: Option[java.util.List[Extension]] = for {
      manager <- Option(serviceContent.getExtensionManager)
      pr = PropertiesRetriever.getProperties(vimPort, serviceContent.getPropertyCollector, manager, Seq(prop), manager.getType, None)
      exes <- pr.values.headOption.flatMap(_.propertiesMap.get(prop).map(_.asInstanceOf[ArrayOfExtension].getExtension))
    } yield exes
    val extensionsList = opExtensionsList.getOrElse(JavaConversions.seqAsJavaList[Extension](Nil))
    JavaConversions.asScalaBuffer(extensionsList).toList.map(ex => ex.getKey -> ex).toMap
  }

  /**
   * These are indexes into the array built by getCandidateProfiles. checkVMComplianceWithProfiles
   * matches the literal values 0, 1 and 2, so they must keep this order.
   */
  def profilesWithErasureCodingAndIopsLimitCompliances = 0
  def profilesWithOnlyErasureCodingCompliance = 1
  def profilesWithOnlyIopsLimitCompliance = 2

  /**
   * Only sub-profiles whose name contains "VSAN" are examined. A replicaPreference property with
   * exactly the RAID-5/6 text counts as erasure coding, and an iopsLimit above zero counts as an
   * IOPS limit. The first feature found puts the profile into its single-feature bucket. A later
   * match adds it to bucket 0 and removes it from the other single bucket. For example, erasure
   * coding and then iopsLimit puts the profile in bucket 1, then in bucket 0, and removes it from
   * bucket 1.
   */
  def getCandidateProfiles(profileContentIter: util.Iterator[PbmProfile]): Array[ArrayBuffer[PbmCapabilityProfile]] = {
    // Below hold the erasure coding and iopsLimits compliance features for an examined VM and we try to see if the storage policy provides these features
    val examineCandidateProfiles =  Array.ofDim[ArrayBuffer[PbmCapabilityProfile]](3)
    examineCandidateProfiles(profilesWithErasureCodingAndIopsLimitCompliances) = ArrayBuffer[PbmCapabilityProfile]()
    examineCandidateProfiles(profilesWithOnlyErasureCodingCompliance) = ArrayBuffer[PbmCapabilityProfile]()
    examineCandidateProfiles(profilesWithOnlyIopsLimitCompliance) = ArrayBuffer[PbmCapabilityProfile]()
    var pbmAddedAsCandidate: Boolean = false
    // Get Candidate list of profiles that might use VSAN
    while (profileContentIter.hasNext) {
      // The cast expects every profile returned by pbmRetrieveContent to be a capability profile;
      // any other kind throws ClassCastException.
      val pbmProfile = profileContentIter.next().asInstanceOf[PbmCapabilityProfile]
      val pbmCapabilityConstraints = pbmProfile.getConstraints
      // The flag is reset for each profile, so it tracks only features found in the current
      // profile.
      pbmAddedAsCandidate = false
      // Profiles whose constraints are not sub-profile constraints are skipped and appear in no
      // bucket.
      if (pbmCapabilityConstraints.isInstanceOf[PbmCapabilitySubProfileConstraints]) {
        val pbmSubProfiles = pbmCapabilityConstraints.asInstanceOf[PbmCapabilitySubProfileConstraints].getSubProfiles
        val pbmSubProfileIter = pbmSubProfiles.iterator
        while (pbmSubProfileIter.hasNext) {
          val pbmCapabilitySubProfile = pbmSubProfileIter.next().asInstanceOf[PbmCapabilitySubProfile]
          if (pbmCapabilitySubProfile.getName.contains("VSAN")) {
            val pbmCapabilityIter = pbmCapabilitySubProfile.getCapability.iterator
            while (pbmCapabilityIter.hasNext) {
              val pbmCapabilityInstance = pbmCapabilityIter.next().asInstanceOf[PbmCapabilityInstance]
              val pbmCapabilityInstanceConstraintsIter = pbmCapabilityInstance.getConstraint.iterator
              while (pbmCapabilityInstanceConstraintsIter.hasNext) {
                val pbmCapabilityConstraintInstance = pbmCapabilityInstanceConstraintsIter.next().asInstanceOf[PbmCapabilityConstraintInstance]
                val pbmPropertyInstanceIter = pbmCapabilityConstraintInstance.getPropertyInstance.iterator
                while (pbmPropertyInstanceIter.hasNext) {
                  val pbmCapabilityPropertyInstance = pbmPropertyInstanceIter.next().asInstanceOf[PbmCapabilityPropertyInstance]
                  if (pbmCapabilityPropertyInstance.getId.equalsIgnoreCase("replicaPreference")) {
                    if (pbmCapabilityPropertyInstance.getValue.equals("RAID-5/6 (Erasure Coding) - Capacity")) {
                      if (pbmAddedAsCandidate) {
                        examineCandidateProfiles(0) += pbmProfile
                        examineCandidateProfiles(2) -= pbmProfile
                      } else {
                        examineCandidateProfiles(1) += pbmProfile
                        pbmAddedAsCandidate = true
                      }
                    }
                  }
                  if (pbmCapabilityPropertyInstance.getId.equalsIgnoreCase("iopsLimit")) {
                    val iopsLimitValue = pbmCapabilityPropertyInstance.getValue
                    // Integer.valueOf throws NumberFormatException for a value whose text is not
                    // an integer. Zero or negative limits are ignored.
                    if (Integer.valueOf(iopsLimitValue.toString) > 0) {
                      if (pbmAddedAsCandidate) {
                        examineCandidateProfiles(0) += pbmProfile
                        examineCandidateProfiles(1) -= pbmProfile
                      } else {
                        examineCandidateProfiles(2) += pbmProfile
                        pbmAddedAsCandidate = true
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // The array always has three buffers, and any of them may be empty.
    examineCandidateProfiles
  }

  def erasureCodingCompliance = 0
  def iopsLimitCompliance = 1

  /**
   * For each candidate profile, asks PBM for the associated virtual machines and checks their
   * compliance against that profile. It adds the keys of compliant VMs by bucket index: bucket 0
   * adds to both lists, bucket 1 to erasure coding and bucket 2 to IOPS limit. A VM tied to
   * several candidate profiles can appear more than once in a list.
   */
  def checkVMComplianceWithProfiles(pbmPort: com.vmware.pbm.PbmPortType, pbmProfileCandidates: Array[ArrayBuffer[PbmCapabilityProfile]],
                                    profileManager: ManagedObjectReference, pbmServiceContent: com.vmware.pbm.PbmServiceInstanceContent): Array[ArrayBuffer[String]] = {
    val storagePolicyComplianceLists = Array.ofDim[ArrayBuffer[String]](2)
    storagePolicyComplianceLists(erasureCodingCompliance) = ArrayBuffer[String]()
    storagePolicyComplianceLists(iopsLimitCompliance) = ArrayBuffer[String]()

    // The match below covers only indexes 0 to 2; getCandidateProfiles always supplies exactly
    // three buckets.
    for (i <- 0 until pbmProfileCandidates.length) {
      val candidateProfiles: Array[PbmCapabilityProfile] = pbmProfileCandidates(i).toArray
      for (candidateProfile <- candidateProfiles) {
        val profileAssociatedEntities = pbmPort.pbmQueryAssociatedEntity(profileManager, candidateProfile.getProfileId, "virtualMachine")
        logDebug(s"Getting VM compliance list for vSAN of host ${host}")
        // The compliance check is skipped for profiles with no associated VMs.
        if (!profileAssociatedEntities.isEmpty) {
          val checkComplianceResults = pbmPort.pbmCheckCompliance(pbmServiceContent.getComplianceManager, profileAssociatedEntities, candidateProfile.getProfileId)
          val checkComplianceResultsIter = checkComplianceResults.iterator()
          while (checkComplianceResultsIter.hasNext) {
            val vmComplianceResult = checkComplianceResultsIter.next()
            // The status string is compared without regard to case; any other status leaves the VM
            // out of both lists.
            if (vmComplianceResult.getComplianceStatus.equalsIgnoreCase("compliant")) {
              i match {
                case 0 =>
                  storagePolicyComplianceLists(erasureCodingCompliance) += vmComplianceResult.getEntity.getKey
                  storagePolicyComplianceLists(iopsLimitCompliance) += vmComplianceResult.getEntity.getKey
                case 1 => storagePolicyComplianceLists(erasureCodingCompliance) += vmComplianceResult.getEntity.getKey
                case 2 => storagePolicyComplianceLists(iopsLimitCompliance) += vmComplianceResult.getEntity.getKey
              }
            }
          }
        }
      }
    }
    storagePolicyComplianceLists
  }

}
