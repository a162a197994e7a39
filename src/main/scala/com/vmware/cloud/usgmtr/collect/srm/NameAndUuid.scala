/*
 * Pairs a name with a BIOS UUID.
 */
package com.vmware.cloud.usgmtr.collect.srm

case class NameAndUuid(name: String, biosUuid: String)
