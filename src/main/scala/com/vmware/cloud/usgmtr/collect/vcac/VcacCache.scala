package com.vmware.cloud.usgmtr.collect.vcac

import scala.collection.mutable.Map

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.commons.StringUtils

/**
 * Maintains mapping from a vCAC appliance to its license key and version.
 */
object VcacCache extends Loggable {
   /**
    * Dummy object to lock on for the license mapping.
    */
   private val licensesLock = new Object()
   
   /**
    * Mapping from vCAC applianceIP to VcacLicense
    */
   private var licenses: Map[String, VcacLicense] = Map()

   /**
    * Adds an vcacHost to licenseKey, version and targetVC mapping
    * 
    * @param vcacHost the vCAC appliance IP
    * @param licenseKey the license key associated with vCAC
    * @param version the version of vCAC
    * @param vcIP the vcenter associated with vCAC
    * @return The previous license for vCAC, if there
    * is one. None otherwise
    */
   def addLicense(vcacHost: String,
                  licenseKey: String,
                  version: String,
                  vcIP: String): Option[VcacLicense] = {
      // All writes to licenses go through licensesLock, so concurrent adds happen one at a time.
      licensesLock.synchronized {
         // put returns the entry this call replaces, as an Option, which becomes the method's
         // result; adding a host twice keeps only the newer license.
         licenses.put(vcacHost, VcacLicense(licenseKey, version, vcIP))
      }
   }

   /**
    * @param vcacHost IP address of the vCAC appliance
    * @return A string - the version for the vCAC appliance, "" if not found
    */
   def getVersion(vcacHost: String) = {
      // An empty result means either the host is unknown or its stored version is empty; callers
      // cannot tell these apart.
      licenses.get(vcacHost) match {
         case Some(vcacLicense) => vcacLicense.version
         case None              => ""
      }
   }
   
   /**
    * @param vcacHost IP address of the vCAC appliance
    * @return A string - the licensekey for the vCAC appliance, "" if not found
    */
   def getLicenseKey(vcacHost: String) = {
      licenses.get(vcacHost) match {
         case Some(vcacLicense) => vcacLicense.licenseKey
         case None              => ""
      }
   }

   /**
    * @param vcacHost IP address of the vCAC appliance
    * @return A string - the target VC for the vCAC appliance, "" if not found
    */
   def getTargetVC(vcacHost: String) = {
      licenses.get(vcacHost) match {
         case Some(vcacLicense) => vcacLicense.targetVC
         case None              => ""
      }
   }
}

/**
 * Licensing information for VMware vCloud Automation Center (VCAC)
 * version: The version of vCAC
 * licenseKey: Its associated license key
 * targetVC: its associated VC
 */
case class VcacLicense(licenseKey: String, 
                       version: String, 
                       targetVC: String) extends Loggable {
   override def toString = {
      // The license key goes through StringUtils.censorKey here rather than appearing as stored.
      s"(${StringUtils.censorKey(licenseKey)}, ${version}, ${targetVC})"
   }
}
