/*
 * Declares a marker subtype of RuleApplicationError with no members of its own.
 */
package com.vmware.cloud.usgmtr.custvm

trait GeneralRAError extends RuleApplicationError
