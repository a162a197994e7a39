/*
 * Raised by MoProperty.getVal when the named property has no value.
 */
package com.vmware.cloud.usgmtr.apimsg

case class MoPropertyNotSet(name: String) extends Exception
