/*
 * Declares an immutable value type that wraps a single response string.
 */
package com.vmware.cloud.usgmtr.commons.umhealth

/**
 * Being a case class, equality, hashing and pattern matching use respondStr alone.
 */
case class umHealthPing(respondStr: String)
