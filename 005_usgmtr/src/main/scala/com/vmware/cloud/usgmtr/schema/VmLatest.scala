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
}
