/*
 * Holds one rule source or destination's type, name and value.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall

class RuleEndpoint(val endpointType: String, val name: String, val value: String) {

}
