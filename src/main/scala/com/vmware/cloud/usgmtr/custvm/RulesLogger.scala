/*
 * Supplies Loggable to rule-related code, overriding alternativeClassName with the fixed name
 * usgmtr.Rules.
 */
package com.vmware.cloud.usgmtr.custvm

import com.vmware.cloud.usgmtr.commons.Loggable

trait RulesLogger extends Loggable {
   override def alternativeClassName = "usgmtr.Rules"
}
