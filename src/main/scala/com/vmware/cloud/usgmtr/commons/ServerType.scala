package com.vmware.cloud.usgmtr.commons

/**
 * The kinds of servers the meter talks to. Each name is also the name of the server table in
 * schema.UmSchema and of the page fragment that lists them; the id is stored with collection
 * messages.
 */
object ServerType extends Enumeration {
  val vcServers, vcacServers, vropsServers, vcdServers, vcavServers, nsxServers, srmServers,
      horizonDaasServers, ldapServers = Value
}
