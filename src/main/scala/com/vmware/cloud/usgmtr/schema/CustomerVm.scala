/*
 * Stores which customer owns each VM under which rule, as a Squeryl entity, and answers aggregate
 * lookups over those rows. The counting queries join VM histories and keep only rows whose
 * nextTime equals FarFuture, so only current entries count, then group and count VM ids.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import org.squeryl._
import org.squeryl.PrimitiveTypeMode._

case class CustomerVm(customerId: Int, vmId: Int, customerVmRuleId: Int, changed: Timestamp)
extends KeyedEntity[Int]{

   /**
    * Fixed at 0 to satisfy KeyedEntity[Int].
    */
   val id = 0

   /**
    * Resolved through the ruleToCustomers relation on first access.
    */
   lazy val customerVmRule = UmSchema.ruleToCustomers.right(this)
}

object CustomerVm {
   /**
    * Imported only to bring FarFuture into scope.
    */
   private object historyRange extends HistoryRange
   import historyRange._

   /** @return Map(customerId -> vms_count) */
   def vmsCountsByCustomer = {
      from(UmSchema.customerVms, UmSchema.vmHistories) {
         (customerVm, vh) =>
         where(customerVm.vmId === vh.vmId
           and vh.nextTime === FarFuture)
         .groupBy(customerVm.customerId)
         .compute(count(customerVm.vmId))
      }.map(m => m.key -> m.measures).toMap
   }

   /** Fetch only IDs instead of bringing in entire objects.
    * @return Map(vm_id -> customer_id)
    */
   def customerIdsByVmId: Map[Int, Int] = {
      (from(UmSchema.customerVms) {
          customerVm =>
          // Pairs turn into a Map, so if a vmId repeats, the last pair wins.
          select(customerVm.vmId -> customerVm.customerId)
      }).toMap
   }

   /** @return Map (biosUuid -> customerId) */
   def customerIdsByVmBiosUuid = {
      join(UmSchema.customerVms, UmSchema.vms) {
          (customerVm, vm) =>
          select(vm.biosUuid -> customerVm.customerId)
          .on(customerVm.vmId === vm.id)
      }.toMap
   }

   /** @return Map(rule_id -> vms_count) */
   def vmsByRuleId = {
      vmsByRuleIdQuery().map(m => m.key -> m.measures).toMap
   }

   def vmsByOneRuleId(ruleId: Int): Option[Int] = {
      // Returns None when the rule has no current VMs, since no group is produced.
      vmsByRuleIdQuery(Some(ruleId)).headOption.map(_.measures.toInt)
   }

   private def vmsByRuleIdQuery(opRuleId: Option[Int] = None) = {
      from(UmSchema.customerVms, UmSchema.customerVmRules,
           UmSchema.vmHistories) {
         (cvm, rule, vh) =>
         // With None, Squeryl drops this condition, so every rule is counted.
         where(cvm.customerVmRuleId === opRuleId.?
           and cvm.customerVmRuleId === rule.id
           and cvm.vmId === vh.vmId
           and vh.nextTime === FarFuture)
         .groupBy(rule.id)
         .compute(count(cvm.vmId))
      }
   }
}
