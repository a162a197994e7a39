package com.vmware.cloud.usgmtr.custvm

import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.vctree.{Node, ResourceTree}

/** Applies a rule to a VM to determine a match.
  *
  */
case class RuleMatcher(rule: CustomerVmRule, hostMoIdsById: Map[Int, String], vmIdToVmLatest: Map[Int, VmLatest])
  extends RulesLogger {

  import RuleObjectType._
  import InventoryNodeType._
  import RuleValueType._

  logDebug(s"Applying rule ${rule.id}, $rule")
  logDebug("Name\tMO ID\tInstance UUID\tBIOS UUID\tMatches")

  /** Evaluates the rule for the given VM.
    *
    * @return true if rule matches
    */
  def ruleMatches(vm: Vm, vmNode: Node, resourceTree: ResourceTree): Boolean = {
    val vcServerId: Int = resourceTree.vcServer.id

    // case-insensitive MO ID match against the rule value, on the rule's vCenter
    def matchesUnique(moId: String, vcServerId: Int): Boolean =
      // A rule without a vCenter ID is compared against 0.
      moId.equalsIgnoreCase(rule.value.getOrElse("")) &&
        vcServerId == rule.vcServerId.getOrElse(0)

    /** Tests whether the node is the one named by the rule: by MO ID, or by name and optional node type.
      *
      * @return true if found
      */
    def nodeFinder(node: Node, vcServerId: Int,
                  opContainerType: Option[InventoryNodeType.Value]): Boolean = {

      // if a rule's value type is MOID, don't bother checking type; just compare the MOID from node;
      // otherwise, check that the node matches the rule name and type
      if (rule.valueType == MoId) matchesUnique(node.moId, vcServerId)
      else matchesString(node.name) && (opContainerType.map(_ == node.nodeType).getOrElse(true))
    }

    def isMoIdType(moId: String, nodeType: InventoryNodeType.Value): Boolean =
      // A MO ID missing from the tree is never of the given type.
      resourceTree.findNode(moId).map(_.nodeType == nodeType).getOrElse(false)

    // checks the resource pool (or vApp) the VM is directly placed in
    def directlyInResourcePool(nodeType: InventoryNodeType.Value): Boolean =
      vmNode.opResourcePoolMoId
        .map(rpMoId =>
          isMoIdType(rpMoId, nodeType)
            && (if (rule.valueType == MoId) matchesUnique(rpMoId, vcServerId)
          else {
            resourceTree.findNode(rpMoId)
              .map(node => matchesString(node.name))
              .getOrElse(false)
          })
        )
        .getOrElse(false)

    /** Tests whether a VM is contained within the given InventoryNodeType.
      *
      * Takes an optional container type; without one, any ancestor node may match.
      *
      * @return true if contained within
      */
    def inContainer(vmMoId: String, opContainerType: Option[InventoryNodeType.Value] = None): Boolean =
      // Ancestors are searched twice, the second time with the flag set to true; a hit in either
      // search counts as contained.
      resourceTree.findAncestorNodes(vmMoId).exists(node => nodeFinder(node, vcServerId, opContainerType)) ||
        resourceTree.findAncestorNodes(vmMoId, true).exists(node => nodeFinder(node, vcServerId, opContainerType))

    def inResourcePool(opNodeType: InventoryNodeType.Value = ResourcePool): Boolean =
      // The VM's direct resource pool is checked first; failing that, any ancestor of the
      // requested type may match.
      directlyInResourcePool(opNodeType) || inContainer(vm.moId, Some(opNodeType))

    // onHost and onCluster read this value; a local value must be defined before them.
    val opLatestHostId: Option[Int] = vmIdToVmLatest.get(vm.id).map(_.vmHistory.hostId)

    def onCluster: Boolean =
      opLatestHostId
        .flatMap(latestHostId =>
          for {
            hostMoId <- hostMoIdsById.get(latestHostId)
            hostNode <- resourceTree.containerNodesByMoId.get(hostMoId)
            // Only a host whose parent is a cluster can match, so a VM on a standalone host never
            // matches an OnCluster rule.
            hostParentNode <- resourceTree.containerNodesByMoId.get(hostNode.parentMoId) if hostParentNode.nodeType == ClusterComputeResource
            clusterMoId = hostParentNode.moId
          } yield matchesUnique(clusterMoId, vcServerId)
        ).getOrElse(false)

    def onHost: Boolean =
      opLatestHostId.flatMap(latestHostId =>
        hostMoIdsById.get(latestHostId).map(matchesUnique(_, vcServerId))
      ).getOrElse(false)

    val matches: Boolean = rule.objectType match {
      case RuleObjectType.Vm => matchesUnique(vm.moId, vcServerId)
      case VmVcName => matchesString(vm.vcName)
      // A VM without a guest host name never matches.
      case VmDnsName => vm.guestHostName.map(matchesString(_)).getOrElse(false)
      case VmIpV4 =>
        vm.ipV4Address.map(ip => {
          val cidrMatcher = CidrMatcher(rule.value.getOrElse(""))
          cidrMatcher.matches(ip)
        }).getOrElse(false)
      case InFolder => inContainer(vm.moId)
      case InResourcePool => inResourcePool()
      case InVirtualApp => inResourcePool(Vapp)
      case OnHost => onHost
      case OnCluster => onCluster
      case InDataCenter => inContainer(vm.moId, Some(Datacenter))
      // Only the vCenter ID is compared; the rule value plays no part.
      case VCenter => rule.vcServerId.map(_ == vcServerId).getOrElse(false)
      // Unsupported object types are logged and never match.
      case objectType =>
        logWarn(s"Object type $objectType not implemented")
        false
    }

    logDebug(s"${vm.vcName}\t${vm.moId}\t${vm.instanceUuid}\t${vm.biosUuid}\t${
      if (matches) "Y"
      else "N"
    }")

    matches
  }

  /** Case insensitive string match test on VM field vs. rule using rule ValueType.
    *
    * @param name VM field value to match
    * @return true if rule matches name
    */
  def matchesString(name: String) = {
    // use lowercase for case-insensitive matching
    val ruleValue: String = rule.value.getOrElse("")
    val ruleValueLower: String = ruleValue.toLowerCase
    val nameLower = name.toLowerCase

    rule.valueType match {
      // Exact and Substring compare lowercased values, so "WebVM" matches "webvm".
      case Exact => nameLower == ruleValueLower
      case Substring => nameLower.contains(ruleValueLower)
      // The regex runs on the original-case strings and findFirstIn matches anywhere in the name,
      // so "web" matches "prod-web-01" unless the rule anchors it.
      case Regex => regexMatches(ruleValue, name) // case insensitivity can be performed in regex
      case valueType =>
        logWarn(
          s"Rule valueType of ${rule.valueType} is not supported for ${rule.objectType} objectType")
        false
    }
  }

  /** Tests whether the regular expression is found in the argument. */
  private def regexMatches(regex: String, arg: String): Boolean = regex.r.findFirstIn(arg).isDefined
}
