/*
 * Reports row counts from the usage-meter schema as a JMX bean. Each getter opens its own Squeryl
 * transaction and runs a count query, and measuresToInt turns the result into an Int. Only vCenter
 * servers marked active are counted. The unmatched VM count comes from RuleManager.unmappedVms,
 * less its heading row.
 */
package com.vmware.cloud.usgmtr.jmx

import com.vmware.cloud.usgmtr.custvm.RuleManager
import com.vmware.cloud.usgmtr.schema.UmSchema.{
  customerVmRules,
  customers,
  customerVms,
  hosts,
  vcServers
}
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.Table
import org.squeryl.dsl.Measures

trait SystemStatsMXBean {
  def getCustomerCount: Int

  def getRuleCount: Int

  def getVcenterCount: Int

  def getHostCount: Int

  def getMatchedVmCount: Int

  def getUnmatchedVmCount: Int
}

case class SystemStats() extends SystemStatsMXBean {
  def getCustomerCount: Int = getCount(customers)

  def getRuleCount: Int = getCount(customerVmRules)

  def getVcenterCount: Int = {
    measuresToInt(
      transaction(from(vcServers)(vc => where(vc.active === true) compute count).toSeq)
    )
  }

  def getHostCount: Int = getCount(hosts)

  def getMatchedVmCount: Int = getCount(customerVms)

  // unmappedVms is a table: its first row holds the headings
  def getUnmatchedVmCount: Int = transaction(RuleManager.unmappedVms.length - 1)

  /**
   * Takes the first result row's measure and converts it through its string form, so the count
   * must print as a plain integer.
   */
  private def measuresToInt(measures: Iterable[Measures[Long]]): Int = {
    measures.headOption.getOrElse(new Measures(())).measures.toString.toInt
  }

  private def getCount[A](table: Table[A]): Int =
    measuresToInt(transaction(from(table)(c => compute(count)).toSeq))
}
