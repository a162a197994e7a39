package com.vmware.cloud.usgmtr.schema

import org.squeryl.PrimitiveTypeMode._

case class VmLatest(vm: Vm, vmHistory: VmHistory)

object VmLatest {
  // Each VM paired with the history row listed in vmLatestHistoryIds
  def all = join(UmSchema.vmHistories, UmSchema.vms)((vmh, vm) =>
    where {
      // VMs with no listed history id drop out; two listed ids give two rows.
      vmh.id in from(UmSchema.vmLatestHistoryIds)(historyId => select(historyId.id))
    } select(VmLatest(vm, vmh))
      on(vm.id === vmh.vmId))

  /** Lists the history as the latest of its VM, in place of the VM's earlier one */
  def set(vmIdAndHistory: (Int, VmHistory)): Unit = {
    val (vmId, history) = vmIdAndHistory
    UmSchema.vmLatestHistoryIds.deleteWhere(l =>
      l.id in from(UmSchema.vmHistories)(h => where(h.vmId === vmId) select(h.id)))
    UmSchema.vmLatestHistoryIds.insert(VmLatestHistoryId(history.id))
  }
}
