/*
 * Recomputes which customer owns each VM by running every customer VM rule against each vCenter
 * resource tree, then brings the customer VM link table and the customer cluster table into line
 * with the result. link drives the whole run inside one transaction. It sorts the rules and walks
 * each tree's VM nodes through a RuleMatcher per rule. For each VM id it keeps the first matching
 * rule and records any later match as an overlap error. The resulting rule–VM pairs go to
 * updateDatabase, which inserts missing links and deletes stale ones, and then
 * updateCustomerCluster reconciles the cluster rows.
 */
package com.vmware.cloud.usgmtr.custvm

import com.vmware.cloud.usgmtr.ResourceState
import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.vctree.{Node, ResourceTree}

import org.squeryl.PrimitiveTypeMode._

import scala.collection.Seq

object CustomerVmLinker extends RulesLogger {

  /**
   * Holds the errors from the latest link run in the order they were found; each run replaces it
   * as a whole rather than appending to it.
   */
  var ruleApplicationErrors = List.empty[RuleApplicationError]

  /**
   * Rules sort by object type id first and customer id second, so a key of (1, 9) comes before (2,
   * 3). Because link keeps only the first match per VM, the rule with the lower object type id
   * wins.
   */
  def ruleApplicationOrder(rule: CustomerVmRule): (Int, Int) = {
    rule.objectType.id -> rule.customerId
  }

  private case class RuleVm(rule: CustomerVmRule, vm: Vm)

  def link(): Unit = synchronized {

    inTransaction {

      logInfo("Start building Rules to VM index")

      var newRuleApplicationErrors = List.empty[RuleApplicationError]

      var ruleVms = List.empty[RuleVm]

      // Declared outside the tree loop, so a VM id already matched while walking one tree blocks
      // later rules for that id in every tree.
      var matchingRulesByVmId = Map.empty[Int, CustomerVmRule]

      val vmIdToVmLatest = VmLatest.all.map(vmLatest => vmLatest.vm.id -> vmLatest).toMap

      val orderedRules = UmSchema.customerVmRules.toSeq.sortBy(ruleApplicationOrder)

      logDebug(s"Applying rules in this order:")
      orderedRules foreach {
        r =>
          logDebug(s"${r.id}, $r")
      }

      ResourceState.resourceTrees.values foreach {
        resourceTree: ResourceTree =>

          val vc = resourceTree.vcServer
          logDebug(s"Examining vCenter Server ${vc.id}, ${vc.host}")

          val vcServerId = resourceTree.vcServer.id

          val vmsByMoId: Map[String, Vm] = {
            from(UmSchema.vms) { vm =>
              where(vm.vcServerId === vcServerId) select (vm.moId -> vm)
            }
          }.toMap

          // Maps every host's id to its moId without filtering by vCenter, and is handed to each
          // matcher built for this tree.
          val hostMoIdsById: Map[Int, String] = UmSchema.hosts.map(h => h.id -> h.moId).toMap

          // Collects, per tree, the moIds that have no Vm row for this vCenter. As a set it holds
          // each moId once even though every rule revisits the same nodes, and it is logged once
          // after all rules have run.
          var vmsNotInDb = Set.empty[String]

          orderedRules foreach {
            rule =>

              val matcher = new RuleMatcher(
                rule = rule,
                hostMoIdsById = hostMoIdsById,
                vmIdToVmLatest = vmIdToVmLatest
              )

              // sorting VM nodes ensures repeatability of rule application errors
              val vmNodes: Seq[Node] = {
                resourceTree.vmNodesByMoId.values.toSeq.sortBy(n => (n.name, n.moId))
              }
              logDebug(s"Examining ${vmNodes.size} VM nodes")

              vmNodes foreach {
                vmNode =>

                  vmsByMoId.get(vmNode.moId) match {
                    case None =>
                      vmsNotInDb += vmNode.moId
                    case Some(vm) =>
                      if (matcher.ruleMatches(vm, vmNode, resourceTree)) {
                        matchingRulesByVmId.get(vm.id) match {
                          case None =>
                            // Prepending leaves ruleVms in reverse discovery order; order does not
                            // matter to updateDatabase, which compares sets of keys.
                            ruleVms = new RuleVm(rule, vm) :: ruleVms
                            matchingRulesByVmId = matchingRulesByVmId + (vm.id -> rule)
                          case Some(appliedRule) =>
                            // if multiple rules match, record the overlap and only apply
                            // the first matching rule
                            val ruleOverlap = new RuleOverlap(vm, appliedRule, rule)
                            logDebug(s"$ruleOverlap")
                            newRuleApplicationErrors = ruleOverlap :: newRuleApplicationErrors
                        }
                      }
                  }
              }

          }

          if (vmsNotInDb.nonEmpty) {
            logInfo(s"For VC ${vc.host}, VMs not in VM table (not yet powered on?): ${vmsNotInDb.toSeq.sorted.mkString(", ")}")
          }

      }

      // Overlaps were prepended as they were found, so reversing restores discovery order, which
      // is repeatable because rules and nodes are both sorted.
      ruleApplicationErrors = newRuleApplicationErrors.reverse

      logInfo(s"after linking there are  ${ruleVms.size} vms associated with all customers")
      logInfo(ruleVms)

      updateDatabase(ruleVms)
      updateCustomerCluster(orderedRules)

      logInfo("Finish building Rules to VM index")
    }

  }

  private def updateDatabase(ruleVms: List[RuleVm]): Unit = {

    val customerVms: Vector[CustomerVm] = UmSchema.customerVms.toVector

    // A link is identified by the triple (customer, vm, rule); the row's own id takes no part in
    // the comparison.
    val dbCvmKeys: Set[(Int, Int, Int)] = {
      customerVms.map { cv =>
        (cv.customerId, cv.vmId, cv.customerVmRuleId)
      }
    }.toSet

    val newCustomerVms: Seq[CustomerVm] = {

      // Pairs whose triple is already stored are skipped, so rerunning link with unchanged rules
      // and VMs inserts nothing.
      ruleVms.filterNot(rvc => dbCvmKeys.contains((rvc.rule.customerId, rvc.vm.id, rvc.rule.id))).map { rvc =>
        new CustomerVm(
          customerId = rvc.rule.customerId,
          vmId = rvc.vm.id,
          customerVmRuleId = rvc.rule.id,
          changed = TimeUtil.tsNow()
        )
      }
    }

    val curKeys: Set[(Int, Int, Int)] = {
      ruleVms.map { rvc => (rvc.rule.customerId, rvc.vm.id, rvc.rule.id) }
    }.toSet

    // Every stored link whose triple was not produced in this run is removed, including links for
    // VMs that no longer match any rule.
    val delCustomerVms: Vector[CustomerVm] = customerVms.filterNot { cv =>
      curKeys.contains((cv.customerId, cv.vmId, cv.customerVmRuleId))
    }

    UmSchema.customerVms.deleteWhere(_.id in delCustomerVms.map(_.id))
    UmSchema.customerVms.insert(newCustomerVms)

    if (delCustomerVms.nonEmpty) {
      logInfo(s"Deleted ${delCustomerVms.size} virtual machine -> customer links")
    }

    if (newCustomerVms.nonEmpty) {
      logInfo(s"Created ${newCustomerVms.size} new virtual machine -> customer links")
    }

  }

  /**
   * Deletes cluster rows that point at a rule id missing from rules, then gives each OnCluster
   * rule a row if it has none.
   */
  def updateCustomerCluster (rules: Seq[CustomerVmRule]): Unit = {
    val customerClusters = UmSchema.customerClusters.toVector

    val curRulesKeys = rules.map (_.id).toSet

    val delCustClusters = customerClusters.filterNot { cc =>
      curRulesKeys.contains(cc.customerVmRuleId)
    }
    UmSchema.customerClusters.deleteWhere(_.id in delCustClusters.map(_.id))

    rules foreach {
      rule =>
        if (rule.objectType == RuleObjectType.OnCluster) {
          val clusName = {
            from(UmSchema.inventoryItems) { inv =>
              // For a cluster rule, value carries the cluster's moId, so the rule must have a
              // value or get throws.
              where(inv.vcServerId === rule.vcServerId and
                inv.moId === rule.value.get)
                .select(inv.name)
            }
          }.headOption.getOrElse("NotFound")
          // "NotFound" marks a moId with no inventory item in that vCenter; such a rule gets no
          // cluster row.
          if (clusName != "NotFound") {
            val clusId = {
              from(UmSchema.clusters) { c =>
                where(c.vcServerId === rule.vcServerId and
                c.clusName === clusName)
                select(c.id)
              }
            }.headOption.getOrElse(0)
            val ruleExists = {
              from(UmSchema.customerClusters) { c =>
                where(c.customerVmRuleId === rule.id)
                  .select(c)
              }
            }.headOption
            // A clusId of 0 means no cluster with that name was found. Existing rows are never
            // updated, so a rule keeps its first cluster.
            if (clusId != 0 && ruleExists.isEmpty) {
              UmSchema.customerClusters.insert(new CustomerCluster(
                customerId = rule.customerId,
                clusterId = clusId,
                customerVmRuleId = rule.id,
                changed = TimeUtil.tsNow()
              ))
            }
          }
        }
    }

  }
}
