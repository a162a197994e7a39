/*
 * RuleManager stores customer VM rules and produces VM reports as rows of strings, with a header
 * row first. createRule rejects a rule that duplicates an existing one, inserts it and, by
 * default, calls CustomerVmLinker.link() to rebuild the links. Deleting a rule also removes its
 * customer VM entries. mappedVms lists one customer's linked VMs, and unmappedVms lists VMs that
 * have no entry. Both reports join only each VM's current history row, the one whose nextTime is
 * FarFuture.
 */
package com.vmware.cloud.usgmtr.custvm

import _root_.org.joda.time.DateTime
import _root_.org.joda.time.format.DateTimeFormatter
import _root_.org.scala_tools.time.Imports._
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.report.defs.Headings
import com.vmware.cloud.usgmtr.schema._
import org.squeryl.PrimitiveTypeMode._
import scalaz.Scalaz._

object RuleManager extends HistoryRange with Loggable {

  import com.vmware.cloud.usgmtr.schema.UmSchema._

  /**
   * When link is false, the rule is inserted without the rebuildLinkIndex call, so linking waits
   * for a later call.
   */
  def createRule(customerId: Int, opVcServerId: Option[Int], objectType: RuleObjectType.Value, valueType: RuleValueType.Value, opValue: Option[String], created_by: RuleCreator.Value, link: Boolean = true): Either[RuleCreationError, CustomerVmRule] = {
    val rule = CustomerVmRule(customerId, opVcServerId, objectType, valueType, opValue, created_by)

    // A duplicate yields Left(RuleAlreadyExists) and writes nothing.
    if (ruleAlreadyExists(rule))
      Left(RuleAlreadyExists)
    else {
      customerVmRules.insert(rule)
      logInfo("Inserted rule: " + rule)
      if (link)
        rebuildLinkIndex()
      Right(rule)
    }
  }

  def deleteRule(ruleId: Int) {
    // Customer VM rows that point at the rule are deleted before the rule itself, so no row still
    // refers to a removed rule.
    customerVms.deleteWhere(cv => cv.customerVmRuleId === ruleId)
    customerVmRules.delete(ruleId)
  }

  def deleteRules(ruleIds: Iterable[Int]) {
    ruleIds foreach {
      ruleId => deleteRule(ruleId)
    }
  }

  def rebuildLinkIndex() {
    CustomerVmLinker.link()
  }

  def mappedVms(customerId: Int): Seq[Seq[String]] = {
    // A VM whose vcServerId has no server makes vcServersById(...) throw NoSuchElementException.
    val vcServersById = vcServers.map(s => s.id -> s).toMap
    val invItemNames = InventoryItem.names
    val hd = List(List("Rule ID", "Type", "Value", "vCenter Server", Headings.Name, Headings.GuestHostname, "IP Address", "MO ID", "BIOS UUID", "Instance UUID"))

    val rows = for (
      (cv, c, v, r) <- customerVmsQuery(customerId).toList
    ) yield {
      // The scalaz ~ operator turns a None Option[String] into an empty string.
      List(cv.customerVmRuleId.toString,
        r.objectType.toString,
        ~r.value,
        vcServersById(v.vcServerId).host,
        v.vcName,
        ~v.guestHostName,
        ~v.ipV4Address,
        v.moId,
        v.biosUuid,
        v.instanceUuid
      )
    }
    // When nothing matches, the result is just the header row.
    hd ::: rows
  }

  //noinspection ScalaDeprecation
  def unmappedVms: Seq[Seq[String]] =
    try {
      case class VmInfo(numSamples: Long, opFrom: Option[DateTime], opTo: Option[DateTime])

      val hd = List(List("VC ID", "ID", "Name", Headings.GuestHostname, "IP Address", "MO ID", "BIOS UUID", "Instance UUID", "Last ON"))
      val dtFmt: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
      // Maps each VM id to the latest history time in which it was On. VMs that were never On get
      // an empty "Last ON" cell.
      val lastOnTimesByVmId = lastOnTimesQuery.flatMap(g => g.measures.map(t => g.key -> t)).toMap

      val rows = for (
        (vm) <- unmatchedVmsQuery
      ) yield {
        List(
          vm.vcServerId.toString,
          vm.id.toString,
          vm.vcName,
          ~vm.guestHostName,
          ~vm.ipV4Address,
          vm.moId,
          vm.biosUuid,
          vm.instanceUuid,
          ~(lastOnTimesByVmId get vm.id map {
            // The timestamp is turned into a DateTime and printed as yyyy-MM-dd, so the time of
            // day is dropped.
            t => dtFmt.print(new DateTime(t.getTime))
          })
        )
      }
      hd ::: rows.toList
    } catch {
      // Any failure is logged, and the method returns a single empty row instead of throwing.
      case e: Exception =>
        logError(e.getMessage, e)
        List(List())
    }

  private def customerVmsQuery(customerId: Int) =
    // Rows are ordered by customer name, then vCenter server, then VM name.
    from(customerVms, customers, vms, customerVmRules, vmHistories)((cv, c, v, r, vh) =>
      where(
        c.id === customerId and
          cv.customerId === c.id and
          cv.vmId === v.id and
          cv.customerVmRuleId === r.id and
          cv.vmId === vh.vmId and vh.nextTime === FarFuture
      ) select(cv, c, v, r) orderBy(c.name, v.vcServerId, v.vcName))

  // VMs of active vCenter servers that no customer VM entry refers to
  private def unmatchedVmsQuery =
    // The vmHistories join keeps only each VM's current history row.
    join(vms, vcServers, vmHistories, customerVms.leftOuter)((vm, vc, vh, cv) =>
      where(vh.nextTime === FarFuture and (vc.active === true) and (cv.map(_.id) isNull)) select(vm)
        orderBy(vm.vcServerId, vm.vcName, vm.id) on(vm.vcServerId === vc.id, vm.id === vh.vmId, vm.id === cv.map(_.vmId)))

  private def lastOnTimesQuery =
    // Groups On-state history rows by VM and keeps the maximum time for each.
    join(vms, vmHistories)((vm, vmh) =>
      where(vmh.powerState.id === PowerState.On.id) groupBy (vm.id) compute (max(vmh.time)) on (vm.id === vmh.vmId))

  private def ruleAlreadyExists(rule: CustomerVmRule) =
    // Reads the whole rule table and compares five fields. Option fields compare with ==, so a
    // None server or value matches only None.
    customerVmRules.toSeq.exists(r =>
      r.customerId == rule.customerId && r.vcServerId == rule.vcServerId && r.objectType == rule.objectType &&
        r.valueType == rule.valueType && r.value == rule.value
    )
}

sealed trait RuleCreationError

object RuleAlreadyExists extends RuleCreationError {
  override def toString = "Rule already exists"
}
