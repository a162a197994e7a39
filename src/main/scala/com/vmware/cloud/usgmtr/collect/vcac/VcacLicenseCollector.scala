/*
 * Reads a vRA cafe host's licenses through the licensing REST service, caches the serial keys and
 * version in VcacCache, and returns the single edition key found. One method does it in order:
 * build a client, fetch licenses, fold them into local accumulators, cache, then decide; the
 * result is an Either whose Left holds an error message.
 */
package com.vmware.cloud.usgmtr.collect.vcac

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.vcac.core.licensing.rest.client.service.LicensingService
import com.vmware.vcac.licensing.rest.stubs.SerialKeyLicenseInfo
import com.vmware.vcac.platform.data.services.RegistryCatalog.LICENSING_SERVICE
import com.vmware.vcac.platform.rest.client.RestClient

import scala.collection.JavaConverters._
import scala.collection.mutable

case class VcacLicenseCollector(cafeHost: String, solutionUser: String) extends Loggable {

  def collectLicense() = {
    try {
      //Get Licensing Service rest client
      val restClient = RegServiceUtil.getRestClientWithRegService(solutionUser,
        cafeHost, LICENSING_SERVICE)

      //Get list of licenses
      val licensingService = new LicensingService(restClient)
      val licenses = licensingService.getLicenses(RestClient.MAX_PAGE).asScala.toList

      val editionKeys = mutable.Set[String]()
      var versions = ""
      var serialKey = ""
      // With several licenses, later ones overwrite serialKey and versions, so the last values
      // win; editionKeys gathers every distinct edition.
      licenses.foreach { license =>
        val licenseInfo = license.getLicenseInfo
        licenseInfo match {
          case serialKeyLicenseInfo: SerialKeyLicenseInfo =>
            serialKey = serialKeyLicenseInfo.getSerialKeys.asScala.toList.mkString(",")
          case _ =>
        }

        // Option turns a null restrictions list into nothing to iterate.
        Option(licenseInfo.getRestrictions).toList.foreach { restrictionList =>
          restrictionList.asScala.toList.foreach { restriction =>
            versions = restriction.getProduct.getFamily.getVersion
            editionKeys += restriction.getProduct.getEditionKey
          }
        }
      }

      // add license to cache
      VcacCache.addLicense(cafeHost, serialKey, versions, "")

      // Only exactly one distinct edition gives Right; zero or several, e.g. {a, b}, give Left
      // with "Found: a, b".
      editionKeys.toList match {
        case oneEdition :: Nil => Right(oneEdition)
        case _ =>
          val msg = s"One edition was expected. Found: ${editionKeys.mkString(", ")}"
          logError(msg)
          Left(msg)
      }
    } catch {
      // Any exception, from the client or the cache alike, becomes this same Left message.
      case ex: Exception =>
        val msg = s"No license found in vRA cafe host: $cafeHost"
        logError(msg, ex)
        Left(msg)
    }
  }
}
