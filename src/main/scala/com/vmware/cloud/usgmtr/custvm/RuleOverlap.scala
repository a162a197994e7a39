/*
 * Records that a VM matched another customer-VM rule after an earlier rule had already mapped it,
 * and renders both rules in one message.
 */
package com.vmware.cloud.usgmtr.custvm

import com.vmware.cloud.usgmtr.schema.{Vm, CustomerVmRule}

import scalaz._, Scalaz._

case class RuleOverlap(vm: Vm,
                       alreadyMappedByRule: CustomerVmRule,
                       skippedRule: CustomerVmRule) extends RuleApplicationError {

  /**
   * Scalaz's unary ~ on the Option gives the monoid zero when value is None.
   */
  private def describeRule(r: CustomerVmRule) = s"${r.id} ${r.objectType} ${r.valueType} ${~r.value}"

  override def toString =
    s"VM ${vm.vcName} ${vm.moId} is already mapped via rule ${describeRule(alreadyMappedByRule)}. " +
    s"Rule ${describeRule(skippedRule)} was skipped for this VM."
}
