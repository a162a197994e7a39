/*
 * Declares an empty marker trait that the rule-application error types extend.
 */
package com.vmware.cloud.usgmtr.custvm

trait RuleApplicationError
