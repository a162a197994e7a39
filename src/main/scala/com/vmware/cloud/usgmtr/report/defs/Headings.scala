/*
 * Holds the fixed text for report column headings, product names, edition names and status
 * messages as string constants in one object. Most values are literals. Vcd, Vc, Vcac, Srm and
 * VCloudAvailability are instead taken from Products.names for a ServerType entry, once, when the
 * object is first initialized. SrmNoPair is built from Vc, and the Bundle strings leave a %s slot
 * for an edition name.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.commons.Products
import com.vmware.cloud.usgmtr.commons.ServerType

//TODO:Description for all headings
object Headings {

  val Time                  = "Time"
  val Hostname              = "Hostname"
  val EsxiHostName          = "ESXi Host Name"
  val HostMemSize           = "Host RAM (GB)"
  val LicenseName           = "vSphere License"
  val VcId                  = "VC ID"
  val VmCount               = "Number of VMs"
  val AvgVmCount            = "Avg Number of VMs"
  val VmId                  = "VM ID"
  val RamMb                 = "RAM (MB)"
  val ReservedRamMb         = "Res. (MB)"
  val BillingRamMb          = "Billing (MB)"
  val Cpus                  = "CPUs"
  val BundleShort           = "Bnd"
  val VropsShort            = "vROPS"
  val NsxShort              = "NSX"
  val InstanceUuid          = "Instance UUID"
  val VcAbbrev              = "VC"
  val VcHostIP              = "VCHostName"
  val Mo                    = "MO"
  val MoId                  = "MO ID"
  val BilledRamGbh          = "Billed RAM (GB-Hours)"
  val BilledRamMbhShort     = "MB-Hours"
  val AvgBilledRamGb        = "Avg Capped Billed vRAM (GB)"
  val Customer              = "Customer"
  val Name                  = "Name"
  val GuestHostname         = "Guest Hostname"
  /**
   * Computed when Headings is first touched, so any failure in this lookup surfaces as an
   * initialization error of the whole object, not of this one field.
   */
  val Vcd                   = Products.names(ServerType.vcdServers)
  val VcdNotReachable       = "Server not reachable or deleted from UM"
  val VdcId                 = "Virtual Datacenter ID"
  /**
   * Must stay declared above SrmNoPair, because object vals initialize top to bottom and a later
   * position would leave Vc null when SrmNoPair interpolates it.
   */
  val Vc                    = Products.names(ServerType.vcServers)
  val Vcops                 = "vCenter/vRealize Operations Manager"
  val VropsName             = "VMware vRealize Operations"
  val VcopsName             = "vCenter Operations"
  val vCAVName              = "vCloud Availability for vCloud Director"
  val Vsan                  = "Virtual SAN"
  val VsanClusterDisabled   = "vSAN cluster disabled or not reachable"
  val VcopsCredsNotSet      = "Credentials not set"
  val VropsNotReachable     = "Vrops server not reachable"
  val Vcac                  = Products.names(ServerType.vcacServers)
  val Srm                   = Products.names(ServerType.srmServers)
  /**
   * Interpolated once at initialization, so the text holds whatever product name Vc had then.
   */
  val SrmNoPair             = s"Extension found but no peer $Vc specified"
  /**
   * The %s is filled by formatting, e.g. Bundle.format(Standard) yields "VMware vCloud Service
   * Provider Bundle - Standard Edition"; calling format with no argument throws.
   */
  val Bundle                = "VMware vCloud Service Provider Bundle - %s Edition"
  /**
   * Uses the same %s slot as Bundle, so BundleNew.format(Advanced) gives "VMware vCloud SP
   * Advanced".
   */
  val BundleNew             = "VMware vCloud SP %s"
  val BundleOld             = "OLD - VMware vCloud Service Provider Bundle - %s"
  val DaasVdiSku            = "VMware Horizon DaaS Bundle - VDI Edition"
  val DaasRdshSku           = "VMware Horizon DaaS Bundle - RDSH Edition"
  val DaasVdiDesc           = "Total Allocated Quota for VDI Connections"
  val DaasRdshDesc          = "Total Allocated Quota for RDSH Connections"
  val Nsx                   = "VMware NSX-V"
  val NsxEnterprise         = "VMware NSX Enterprise"
  val NsxAdvanced           = "VMware NSX Advanced"
  val NsxBase               = "VMware NSX Base"
  val VsanSpaceUsageStd     = "VMware Virtual SAN Standard"
  val VsanSpaceUsageAdv     = "VMware Virtual SAN Advanced"
  val VsanSpaceUsageStdAddon= "VMware Virtual SAN Standard with Add-on"
  val VsanSpaceUsageAdvAddon= "VMware Virtual SAN Advanced with Add-on"
  val AvgBilledVsanGb       = "Avg Billed vSAN Storage (GB)"
  val VsanUsedMb            = "vSAN Used (MB)"
  val VsanLicenseName       = "vSAN License"
  val VsanClusterName       = "vSAN ClusterName"
  val VsanDeDupFeature        = "DeDup"
  val VsanErasureCodingFeature = "ErasureCoding"
  val VsanStretchedCluster   = "StretchedCluster"
  val VsanIopsLimitFeature    = "IopsLimit"
  val timeInSeconds  = "Time(sec)"
  val AnonymizedCustomer = "Anonymized Customer"
  val AnonymizedTenant = "Anonymized Tenant"
  val UnitToMeasure = "Unit of Measure"
  val UnitsToBeReported = "Units to be Reported"
  val Tenant =  "Tenant"
  val Product = "Product"
  val Country = "Country"
  val PostalCode = "Postal Code"
  /**
   * Standard, Advanced and Enterprise are plain edition words that fit the %s slot in the Bundle
   * strings.
   */
  val Standard  = "Standard"
  val Advanced  = "Advanced"
  val Enterprise= "Enterprise"
  val Version  = "Version"
  val VcUuid = "VC UUId"
  val VCloudAvailability = Products.names(ServerType.vcavServers)
  /**
   * Each short form pairs with the full label three lines below, e.g. C2CAbr "C2C" with C2C
   * "Cloud-to-Cloud".
   */
  val C2CAbr = "C2C"
  val V2CAbr = "V2C"
  val C2VAbr = "C2V"
  val C2C = "Cloud-to-Cloud"
  val V2C = "vCenter-to-Cloud"
  val C2V = "Cloud-to-vCenter"
  val Protections = "Protections"
  val Migrations = "Migrations"
}
