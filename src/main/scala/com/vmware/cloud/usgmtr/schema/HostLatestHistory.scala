/*
 * Defines a Squeryl row type whose only field is an integer id.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.PrimitiveTypeMode._

case class HostLatestHistory(id: Int)
