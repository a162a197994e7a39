package com.vmware.cloud.usgmtr.schema

import org.squeryl.PrimitiveTypeMode._
import org.squeryl.KeyedEntity
import org.squeryl.Query
import org.squeryl.dsl.GroupWithMeasures

import java.sql.Timestamp

/**
 * Customer cluster mapping table
 */
case class CustomerCluster(customerId: Int,
                           clusterId: Int,
                           customerVmRuleId: Int,
                           changed: Timestamp) extends KeyedEntity[Int] {

  val id = 0

  /**
   * Lazy, so the rule lookup runs only when first read and is then kept for this instance.
   */
  lazy val customerVmRule = UmSchema.ruleToCustomerClusters.right(this)
}

object CustomerCluster {

  private object historyRange extends HistoryRange

  import UmSchema._
  
  /**
   * Return a map of customer ids to number of clusters that belong to them.
   */
  def clustersCountsByCustomer: Map[IntType, LongType] =
    // Only history rows whose end time is FarFuture count, so only clusters with a current vSAN
    // history row are counted.
    from(customerClusters, clusterVsanHistories)(
      (customerClus, vsanh) =>
        where(
          (customerClus.clusterId === vsanh.clusterId) and
            (vsanh.endTime === historyRange.FarFuture)
        ) groupBy (customerClus.customerId) compute (count(customerClus.clusterId)) )
      .map(m => m.key -> m.measures).toMap

  /**
   * Return a map of cluster ids to customer ids that contain them.
   */
  def customerIdsByClusterId: Map[Int, Int] =
    // If a cluster id occurs in several rows, toMap keeps the last one read.
    from(customerClusters)(customerClus => select(customerClus.clusterId -> customerClus.customerId )).toMap

  /**
   * Return a map of rule ids to the number of current clusters matched by each rule.
   */
  def clustersByRuleId: Map[IntType, LongType] = clustersByRuleIdQuery().map(m => m.key -> m.measures).toMap

  /**
   * Gives None, not Some(0), when the rule matches no current cluster, because no group row comes
   * back; the Long count is narrowed to Int.
   */
  def clustersByOneRuleId(ruleId: Int): Option[Int] = clustersByRuleIdQuery(Some(ruleId)).headOption.map(m => m.measures.toInt)

  // With None the rule id condition is left out, so all rules are counted
  private def clustersByRuleIdQuery(opRuleId: Option[Int] = None): Query[GroupWithMeasures[IntType, LongType]] =
    from(customerClusters, customerVmRules, clusterVsanHistories)(
      (cc, rule, vsanh) =>
        where(cc.customerVmRuleId === opRuleId.? and
          cc.customerVmRuleId === rule.id and
            cc.clusterId === vsanh.clusterId and
            vsanh.endTime === historyRange.FarFuture
        ) groupBy(rule.id) compute(count(cc.clusterId))
    )
}
