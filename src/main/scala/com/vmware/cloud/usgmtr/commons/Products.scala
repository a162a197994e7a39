/*
 * Gives each kind of server the product name that notices show for it.
 */
package com.vmware.cloud.usgmtr.commons

/** The product name shown for each kind of server. */
object Products {
  import ServerType._

  /**
   * Covers all nine ServerType values, so names(t) finds every one of them.
   */
  val names: Map[ServerType.Value, String] = Map(
    vcServers -> "vCenter Server",
    vcacServers -> "vRealize Automation",
    vropsServers -> "vRealize Operations Manager",
    vcdServers -> "vCloud Director",
    vcavServers -> "vCloud Availability",
    nsxServers -> "NSX",
    srmServers -> "Site Recovery Manager",
    horizonDaasServers -> "Horizon DaaS",
    ldapServers -> "LDAP")
}
