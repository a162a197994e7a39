package com.vmware.cloud.usgmtr.model

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.apimsg.{ChangeSet, MoProperty, MoRef}
import com.vmware.cloud.usgmtr.collect.{CollectionResults, Products, ReportExclusionReasons}
import com.vmware.cloud.usgmtr.collect.mngobj.{HostProps, Obj, VirtualMachine2, VmProps}
import com.vmware.cloud.usgmtr.collect.vc.PropRdr
import com.vmware.cloud.usgmtr.commons.{Loggable, TimeUtil}
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.cloud.usgmtr.vctree.InventoryTree
import com.vmware.vim25.{ObjectUpdateKind, PropertyChangeOp, VirtualMachineConnectionState, VirtualMachinePowerState}
import org.squeryl.PrimitiveTypeMode._

/**
 * Writes what a vCenter Server's inventory monitor reports (ProcessChangeSets) into the tables the
 * reports read. Each host and VM has one open history row (ending at FarFuture) holding its
 * current state; a change of a billed property closes it at the batch's time and opens a new one.
 * - A host that enters gets a Host row and a history row with its name, product, memory and the
 *   license the vCenter Server assigns it (VcCache); a modification that changes any of these opens
 *   a new row, and a host that leaves has its open row closed.
 * - A VM that enters gets a Vm row (its names and addresses, a fault tolerance secondary excluded
 *   from the reports) and a history row with its host, connection and power state, memory,
 *   reservation, guest OS and CPUs; a modification changing any of them opens a new row; a VM that
 *   leaves, or becomes a template, has its open row closed. Templates and the meter itself are not
 *   metered.
 * - A full inventory also closes the rows of the hosts and VMs of the vCenter Server it no longer
 *   holds, and rebuilds the inventory tree (InventoryItem); a partial one updates the tree.
 */
object ChangeSetProcessor extends HistoryRange with Loggable {

  /** An inventory container as the inventory tree takes it. */
  case class NameAndParent(moId: String, name: String, parentMoId: String) extends Obj

  private val HostType = "HostSystem"
  private val VmType = "VirtualMachine"

  def process(vcServerId: Int, changeSets: Iterable[ChangeSet], fullInventory: Boolean,
              timeNow: Timestamp = TimeUtil.tsNow): Unit = inTransaction {
    vcServers.lookup(vcServerId) match {
      case None => logWarn(s"Change sets for vCenter Server $vcServerId, which is not in the database")
      case Some(vc) =>
        val byType = new ChangeSetsByType(changeSets)
        def merged(moType: String) = byType.groupedChangeSets.getOrElse(moType, Nil).groupBy(_.moId).values.map(mergeChanges)
        saveHosts(vc, merged(HostType), fullInventory, timeNow)
        saveVms(vc, merged(VmType), fullInventory, timeNow)
        InventoryTree.processInventoryTree(vcServerId, fullInventory, byType, timeNow)
    }
  }

  /** A vCenter Server 4.0 snapshot (SaveVC40Results), taken as a full inventory of its hosts and VMs. */
  def process40(results: CollectionResults, vcServerId: Int, saveResourceTree: Boolean,
                timeNow: Timestamp = TimeUtil.tsNow): Unit = inTransaction {
    // a property per value given (an Option: when it is set)
    def cs(moType: String, moId: String, props: (String, Any)*) = ChangeSet(ObjectUpdateKind.ENTER, moType, moId,
      props.flatMap { case (k, v) => (v match { case o: Option[_] => o case x => Option(x) })
        .map(x => MoProperty(k, PropertyChangeOp.ASSIGN, Some(x.asInstanceOf[AnyRef]))) })
    val hosts = results.hosts.map(h => cs(HostType, h.moId, HostProps.Name -> h.name,
      HostProps.Uuid -> h.hardware.map(_.getSystemInfo.getUuid),
      HostProps.MemorySize -> h.hardware.map(_.getMemorySize),
      HostProps.FullName -> h.aboutInfo.getFullName, HostProps.Version -> h.aboutInfo.getVersion))
    val vms = results.virtualMachines.map { v =>
      cs(VmType, v.moId, VmProps.Name -> v.vmName, VmProps.Host -> MoRef(HostType, v.host.getValue),
        VmProps.Uuid -> v.config.getUuid, VmProps.InstanceUuid -> v.config.getInstanceUuid,
        VmProps.PowerState -> v.runtime.getPowerState, VmProps.ConnectionState -> v.runtime.getConnectionState,
        VmProps.MemorySizeMb -> v.config.getMemorySizeMB, VmProps.MemoryReservation -> v.config.getMemoryReservation,
        VmProps.NumCpu -> v.cpuCount, VmProps.GuestFullName -> v.opGuestFullName,
        VmProps.GuestHostName -> v.opGuestHostName, VmProps.FtRole -> v.opFaultTolerantRole,
        VmProps.ProductName -> Option(v.config.getProduct).map(_.getName), VmProps.GuestNicInfo -> v.net)
    }
    vcServers.lookup(vcServerId).foreach { vc =>
      saveHosts(vc, hosts, full = true, timeNow)
      saveVms(vc, vms, full = true, timeNow)
    }
    if (saveResourceTree) InventoryTree.processInventory4VC40(vcServerId, results)
  }

  /** The change sets of one object in a batch as one: the latest value of each property, entered unless it left. */
  private def mergeChanges(css: Iterable[ChangeSet]): ChangeSet = {
    val last = css.last
    val kind = if (last.kind != ObjectUpdateKind.LEAVE && css.exists(_.kind == ObjectUpdateKind.ENTER)) ObjectUpdateKind.ENTER
      else last.kind
    ChangeSet(kind, last.moType, last.moId, css.flatMap(_.props))
  }

  // --- hosts

  private def saveHosts(vc: VcServer, changeSets: Iterable[ChangeSet], full: Boolean, now: Timestamp): Unit = {
    val (left, present) = changeSets.partition(_.kind == ObjectUpdateKind.LEAVE)
    present.foreach(cs => saveHost(vc, cs.moId, PropRdr(cs.props), cs.kind == ObjectUpdateKind.ENTER, now))
    val gone = left.map(_.moId).toSet
    val kept = present.map(_.moId).toSet
    for (h <- hosts.where(_.vcServerId === vc.id).toList if gone(h.moId) || full && !kept(h.moId))
      update(hostHistories)(hh => where(hh.hostId === h.id and hh.nextTime === FarFuture) set (hh.nextTime := now))
  }

  private def saveHost(vc: VcServer, moId: String, pr: PropRdr, entered: Boolean, now: Timestamp): Unit = {
    val host = hostFor(vc.id, moId, pr.ps(HostProps.Uuid))
    val open = openHostHistory(host.id)
    val version = pr.ps(HostProps.Version) orElse open.map(_.version) getOrElse ""
    val license = if (entered || open.isEmpty) Some(Licenses.forHost(vc, moId, version)) else None
    val row = HostHistory(host.id, now,
      pr.ps(HostProps.FullName) orElse open.map(_.fullName) getOrElse "",
      version,
      pr.ps(HostProps.Name) orElse open.map(_.name) getOrElse moId,
      license.map(_.id) orElse open.map(_.licenseId) getOrElse 0,
      license.map(_.licenseCategoryId) orElse open.map(_.licenseCategoryId) getOrElse LicenseCategory.defaultId,
      number(pr, HostProps.MemorySize) orElse open.map(_.memSize) getOrElse 0L,
      vc.vcdServerId > 0)
    if (open.forall(o => !sameValues(o.copy(id = 0, time = now, vcd = row.vcd), row))) row.add(open.map(_.id))
  }

  /** The host's row, added (with the uuid unknown until the host itself is reported) when missing. */
  private[model] def hostFor(vcServerId: Int, moId: String, opUuid: Option[String]): Host = {
    val existing = hosts.where(h => h.vcServerId === vcServerId and h.moId === moId).toList.sortBy(-_.id)
    def withUuid(h: Host, uuid: String) = {
      update(hosts)(x => where(x.id === h.id) set (x.uuid := uuid))
      hosts.where(_.id === h.id).single
    }
    opUuid match {
      case Some(uuid) => existing.find(_.uuid == uuid) orElse existing.find(_.uuid.isEmpty).map(withUuid(_, uuid)) getOrElse
        hosts.insert(Host(uuid, vcServerId, moId))
      case None => existing.headOption getOrElse hosts.insert(Host("", vcServerId, moId))
    }
  }

  private def openHostHistory(hostId: Int) =
    hostHistories.where(hh => hh.hostId === hostId and hh.nextTime === FarFuture).headOption

  /** Opens a new history row from now for each host whose open row f changes (a licence, the vCloud Director flag). */
  private[model] def changeHostHistories(hostIds: Iterable[Int], now: Timestamp)(f: HostHistory => HostHistory): Unit =
    for (id <- hostIds; open <- openHostHistory(id); row = f(open) if !sameValues(row, open))
      row.copy(time = now).add(Some(open.id), keepPreviousVcdSetting = false)

  // --- VMs

  private def saveVms(vc: VcServer, changeSets: Iterable[ChangeSet], full: Boolean, now: Timestamp): Unit = {
    val metered = changeSets.filter { cs =>
      val pr = PropRdr(cs.props)
      cs.kind != ObjectUpdateKind.LEAVE && !pr[Boolean](VmProps.Template).getOrElse(false) &&
        !pr.ps(VmProps.ProductName).exists(Products.unreportedProducts.contains)
    }
    metered.foreach(cs => saveVm(vc, cs.moId, PropRdr(cs.props), cs.kind == ObjectUpdateKind.ENTER, now))
    val kept = metered.map(_.moId).toSet
    val gone = changeSets.map(_.moId).toSet -- kept
    for (vm <- vms.where(_.vcServerId === vc.id).toList if gone(vm.moId) || full && !kept(vm.moId))
      VmHistory.markVmDeleted(vm.id, now)
  }

  private def saveVm(vc: VcServer, moId: String, pr: PropRdr, entered: Boolean, now: Timestamp): Unit = {
    val instanceUuid = pr.ps(VmProps.InstanceUuid)
    val candidates = vms.where(v => v.vcServerId === vc.id and v.moId === moId).toList.sortBy(-_.id)
    val opFound = instanceUuid.map(u => candidates.find(_.instanceUuid == u)).getOrElse(candidates.headOption)
    val opVm = opFound orElse {
      if (entered) Some(Vm(0, "", instanceUuid.getOrElse(""), moId, vc.id, moId, None, None, None, None, 0))
      else None
    }
    opVm match {
      case None => logDebug(s"VM $moId of vCenter Server ${vc.id} changed before it was reported whole")
      case Some(vm) =>
        val newVm = vm.copy(
          vcName = pr.ps(VmProps.Name).getOrElse(vm.vcName),
          biosUuid = pr.ps(VmProps.Uuid).getOrElse(vm.biosUuid),
          guestHostName = given[String](pr, VmProps.GuestHostName).getOrElse(vm.guestHostName),
          ipV4Address = if (pr.propsMap.contains(VmProps.GuestNicInfo)) Some(VirtualMachine2.calcIpsValue(pr.props)) else vm.ipV4Address,
          mac = if (pr.propsMap.contains(VmProps.Device)) Some(VirtualMachine2.calcMacAddrValue(pr.props)) else vm.mac,
          reportExclusionReason = given[Int](pr, VmProps.FtRole).map(_.filter(_ > 1).map(_ => ReportExclusionReasons.NotPrimaryFaultTolerantRole))
            .getOrElse(vm.reportExclusionReason))
        // a new VM is inserted whole (the insert sets its id), a known one updated when it changed
        if (opFound.isEmpty) vms.insert(newVm) else if (!sameValues(newVm, vm)) vms.update(newVm)
        val open = openVmHistory(newVm.id)
        pr.moId(VmProps.Host).map(hostFor(vc.id, _, None).id) orElse open.map(_.hostId) match {
          case None => logDebug(s"VM $moId of vCenter Server ${vc.id} has no host yet")
          case Some(hostId) =>
            val row = VmHistory(0, newVm.id, now, FarFuture, hostId,
              pr[VirtualMachineConnectionState](VmProps.ConnectionState).map(connectionState) orElse open.map(_.connState) getOrElse ConnectionState.Connected,
              pr[VirtualMachinePowerState](VmProps.PowerState).map(powerState) orElse open.map(_.powerState) getOrElse PowerState.Off,
              number(pr, VmProps.MemorySizeMb) orElse open.map(_.vmMemSize) getOrElse 0L,
              number(pr, VmProps.MemoryReservation) orElse open.map(_.vmMemRes) getOrElse 0L,
              given[String](pr, VmProps.GuestFullName).getOrElse(open.flatMap(_.guestFullName)),
              number(pr, VmProps.NumCpu).map(_.toInt) orElse open.map(_.cpuCount) getOrElse 0,
              open.exists(_.vrops),
              open.map(_.nsxUsageLicense).getOrElse(vm.nsxUsageLicense))
            if (open.forall(o => !sameValues(o.copy(id = 0, time = now), row))) row.add()
        }
    }
  }

  private def openVmHistory(vmId: Int) =
    vmHistories.where(vh => vh.vmId === vmId and vh.nextTime === FarFuture).headOption

  /** Opens a new history row from now for each VM whose open row f changes (the NSX licence, vROps). */
  private[model] def changeVmHistories(vmIds: Iterable[Int], now: Timestamp)(f: VmHistory => VmHistory): Unit =
    for (id <- vmIds; open <- openVmHistory(id); row = f(open) if !sameValues(row, open)) row.copy(time = now).add()

  /** The VMs of the vCenter Server being metered now (with an open history row). */
  private[model] def meteredVms(vcServerId: Int): List[Vm] =
    from(vms, vmHistories)((v, vh) =>
      where(v.vcServerId === vcServerId and vh.vmId === v.id and vh.nextTime === FarFuture) select v).toList

  /** Closes the open history rows of the vCenter Server's hosts and VMs (it is no longer metered). */
  private[model] def closeAll(vcServerId: Int, now: Timestamp): Unit = {
    update(vmHistories)(vh => where((vh.vmId in from(vms)(v => where(v.vcServerId === vcServerId) select v.id)) and
      vh.nextTime === FarFuture) set (vh.nextTime := now))
    update(hostHistories)(hh => where((hh.hostId in from(hosts)(h => where(h.vcServerId === vcServerId) select h.id)) and
      hh.nextTime === FarFuture) set (hh.nextTime := now))
  }

  /** The same values: the equality of KeyedEntity rows compares a stored row by its id alone. */
  private[model] def sameValues(a: scala.Product, b: scala.Product): Boolean = a.productIterator.sameElements(b.productIterator)

  // --- property values

  /** Some(value or None) when the change set holds the property, None when it leaves it as it was. */
  private def given[A](pr: PropRdr, key: String): Option[Option[A]] = pr.propsMap.get(key).map(_.getOpVal[A])

  private def number(pr: PropRdr, key: String): Option[Long] = pr[Number](key).map(_.longValue)

  private def powerState(s: VirtualMachinePowerState) = s match {
    case VirtualMachinePowerState.POWERED_ON => PowerState.On
    case VirtualMachinePowerState.SUSPENDED => PowerState.Suspended
    case _ => PowerState.Off
  }

  private def connectionState(s: VirtualMachineConnectionState) = s match {
    case VirtualMachineConnectionState.CONNECTED => ConnectionState.Connected
    case VirtualMachineConnectionState.DISCONNECTED => ConnectionState.Disconnected
    case VirtualMachineConnectionState.ORPHANED => ConnectionState.Orphaned
    case VirtualMachineConnectionState.INACCESSIBLE => ConnectionState.Inaccessible
    case _ => ConnectionState.Invalid
  }
}
