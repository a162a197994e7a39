/*
 * Squeryl queries for SRM usage reports: a count, BIOS UUIDs and joined details of protected VM
 * months, each limited by whereYm to the report's year-month range, plus vCenter SRM configuration
 * checks that ignore that range.
 */
package com.vmware.cloud.usgmtr.report.defs

import org.squeryl.PrimitiveTypeMode._
import scalaz.Scalaz._

import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.schema.{ProtectedUuidMonth, VcServer, VcSrm}
import com.vmware.cloud.usgmtr.schema.UmSchema._

trait SrmQueries extends QueryHelpers {

  def numProtectedVms(ro: ReportOptions) =
    // Scalaz's unary ~ turns None into the numeric zero, so an empty compute result yields 0.
    ~(from(protectedUuidMonths)(vmMonth =>
      whereYm(ro, vmMonth)
      compute(count(vmMonth.id))
    ).headOption.map(_.measures))

  def protectedVmBiosUuids(ro: ReportOptions) =
    from(protectedUuidMonths)(vmMonth =>
      whereYm(ro, vmMonth)
      select(vmMonth.biosUuid))

  case class SrmProtDetails(
    name: String, biosUuid: String, guestHostName: Option[String],
    vmMoId: Option[String], customer: Option[String])

  def srmDetails(ro: ReportOptions) =
    // Left outer joins keep every protected month row in range, with None where no VM, customer
    // link or customer matches.
    join(protectedUuidMonths, vms.leftOuter, customerVms.leftOuter, customers.leftOuter
    )((vmMonth, opVm, opCvm, opC) =>
      whereYm(ro, vmMonth)
      select(SrmProtDetails(
        vmMonth.name, vmMonth.biosUuid, opVm.flatMap(_.guestHostName),
        opVm.map(_.moId), opC.map(_.name)))
      orderBy(vmMonth.name, vmMonth.biosUuid)
      on(opVm.map(_.biosUuid) === Some(vmMonth.biosUuid),
        opCvm.map(_.vmId) === opVm.map(_.id),
        opC.map(_.id) === opCvm.map(_.customerId))
    )

  case class MissingSrmInfo(vcServer: VcServer, vcSrm: VcSrm)

  // SRM entries whose vCenter server has no SRM vCenter pairing
  def missingSrmConfiguration =
    // A server counts as unpaired only when no pair lists it as vcServerId1; pairs naming it as
    // another member are not checked.
    join(vcSrms, vcServers, srmVcPairs.leftOuter)((vcSrm, vcServer, opSrmVcPair) =>
      where(opSrmVcPair.map(_.id).isNull)
      select(MissingSrmInfo(vcServer, vcSrm), vcServer.changed)
      on(vcSrm.vcServerId === vcServer.id,
        opSrmVcPair.map(_.vcServerId1) === vcServer.id)
    )

  def getSrmHost(vcServer: String) = {
    // Returns None when no SRM row exists for that host.
    from(vcServers, vcSrms)((vcServ, vcSrm) =>
      where(vcServ.id === vcSrm.vcServerId and vcServ.host === vcServer)
      select(vcSrm.srmHostnames)).headOption
  }

  // where helpers

  private def whereYm(ro: ReportOptions, vmMonth: ProtectedUuidMonth) =
    // The start is inclusive and the end exclusive, so adjacent reports never share a month.
    where(ym(vmMonth.year, vmMonth.month) >= ymVal(ro.startTime) and
          ym(vmMonth.year, vmMonth.month) <  ymVal(ro.endTime))
}
