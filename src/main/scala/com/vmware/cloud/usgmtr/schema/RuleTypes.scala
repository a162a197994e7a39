/*
 * Defines the object kinds a rule can target and the value kinds it can match with, each under a
 * fixed integer id, then pairs every object kind with the value kinds allowed for it. The pairing
 * is stored by id, so valueTypesForObjectType looks up an id list and filters the full value-type
 * set, and main prints the result for each object kind.
 */
package com.vmware.cloud.usgmtr.schema

object RuleObjectType extends Enumeration {
  type RuleObjectType = Value
  val Vm = Value(1, "VM")
  val VmVcName = Value(2, "VM vCenter Server name")
  val VmDnsName = Value(3, "VM DNS name")
  val VmIpV4 = Value(4, "IP V4 address")
  
  val InFolder = Value(6, "Folder")
  val InResourcePool = Value(7, "Resource Pool")
  val InVirtualApp = Value(8, "vApp")
  val OnHost = Value(9, "Host")
  val OnCluster = Value(10, "Cluster")
  val InDataCenter = Value(11, "Data Center")
  val VCenter = Value(12, "vCenter Server")
}

object RuleValueType extends Enumeration {
  type RuleValueType = Value
  val MoId = Value(1, "Unique ID")
  val Exact = Value(2, "Exact string")
  val Substring = Value(3, "Substring")
  val Regex = Value(4, "Regular expression")
  val IPV4Spec = Value(5, "IP V4 CIDR notation")
}

object ValidRuleValueTypes {
  import RuleObjectType._
  import RuleValueType._

  /**
   * Pairs ids rather than enum values, e.g. moIdAndStrings(InFolder) gives 6 -> Seq(1, 2, 3, 4).
   */
  private def entry(ot: RuleObjectType, vt: Seq[RuleValueType]) = ot.id -> vt.map(_.id)
  private def strings(ot: RuleObjectType) = entry(ot, Seq(Exact, Substring, Regex))
  private def moIdAndStrings(ot: RuleObjectType) = entry(ot, Seq(MoId, Exact, Substring, Regex))
  val objectToValueMap = (
    List(
      strings(VmVcName),
      strings(VmDnsName),
      entry(VmIpV4, Seq(IPV4Spec)),
      moIdAndStrings(InFolder),
      moIdAndStrings(InResourcePool),
      moIdAndStrings(InVirtualApp)
    ) ::: List(Vm, OnHost, OnCluster, InDataCenter, VCenter).map( ot => entry(ot, Seq(MoId)))
  ).toMap

  def valueTypesForObjectType(ot: RuleObjectType): RuleValueType.ValueSet = {
    val validValues = objectToValueMap(ot.id)
    // Filtering RuleValueType.values keeps declaration order whatever the list order was; VmIpV4
    // (id 4) yields only IPV4Spec.
    RuleValueType.values.filter { v =>
      validValues.contains(v.id)
    }
  }
  
  def main(args: Array[String]) {
    for (ot <- RuleObjectType.values) {
      println(ot + ": " + valueTypesForObjectType(ot).mkString(", "))
    }
  }
}
