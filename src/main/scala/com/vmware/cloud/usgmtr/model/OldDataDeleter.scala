/*
 * Each deletion below runs as its own step: step wraps it in inTransaction and reports its row
 * count through progress, so the caller sees one line per table. All steps share one cutoff
 * computed at the start. The order matters. Rows found through another table's ids are deleted
 * before that table's rows go, or they would no longer match anything. VMs and hosts are judged
 * only after the history rows are gone.
 */
package com.vmware.cloud.usgmtr.model

import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.schema.UmSchema._
import org.joda.time.DateTime
import org.squeryl.PrimitiveTypeMode._

/**
 * Deletes the usage data older than a number of days: history rows that ended before then, samples
 * and collections taken before then, monthly figures of earlier months, and the VMs and hosts left
 * without history. Open history rows and the configuration stay.
 */
object OldDataDeleter {

  def delete(ageInDays: Int, progress: String => Unit): Unit = {
    // The cutoff is computed once, so every step compares against the same instant. For example,
    // ageInDays 90 means rows older than now minus 90 days.
    val cutoff = DateTime.now.minusDays(ageInDays)
    val before = TimeUtil.toTs(cutoff)
    // The month tables compare year and month only, and their test is lt. So rows of the cutoff's
    // own month stay, even where that month is partly past the cutoff.
    val beforeMonth = ymVal(cutoff)
    def step(what: String)(delete: => Int): Unit = {
      // inTransaction runs the delete in a transaction of its own unless the caller already holds
      // one. If a later step fails, the earlier steps stay committed.
      val n = inTransaction(delete)
      progress(s"Deleted $n $what older than $ageInDays days")
    }
    step("VM history rows")(vmHistories.deleteWhere(_.nextTime lt before))
    // This must follow the VM history delete: it drops latest-history ids whose history row no
    // longer exists.
    step("latest VM history references")(vmLatestHistoryIds.deleteWhere(_.id notIn from(vmHistories)(h => select(h.id))))
    step("host history rows")(hostHistories.deleteWhere(_.nextTime lt before))
    step("vSAN cluster history rows")(clusterVsanHistories.deleteWhere(_.endTime lt before))
    step("Operations VM samples")(vcopsVmCollections.deleteWhere(_.timestamp lt before))
    step("Operations unmanaged vCenter samples")(unManagedVcVrops.deleteWhere(_.timestamp lt before))
    // This runs before the collections delete, because it picks the messages through the ids of
    // collections started before the cutoff.
    step("collection messages")(collectionMsgs.deleteWhere(_.collectionId in from(collections)(c => where(c.start lt before) select c.id)))
    step("collections")(collections.deleteWhere(_.start lt before))
    step("vCenter Server messages")(vcCollectionMsgs.deleteWhere(_.lastTime lt before))
    step("vCloud Director VDC samples")(vcdVdcInfos.deleteWhere(_.time lt before))
    step("vCloud Director DR samples")(vcdDr.deleteWhere(_.collectTime lt before))
    step("vRealize Automation months")(vcacMonths.deleteWhere(m => ym(m.year, m.month) lt beforeMonth))
    step("Horizon DaaS months")(desktoneMonths.deleteWhere(m => ym(m.year, m.month) lt beforeMonth))
    step("SRM protected VM months")(protectedUuidMonths.deleteWhere(m => ym(m.year, m.month) lt beforeMonth))
    step("vCloud Availability replication months")(vcavVmReplications.deleteWhere(m => ym(m.year, m.month) lt beforeMonth))
    // This is a def, so the subquery is built anew in each step below. Steps 40 and 41 must come
    // before 42; once the VMs are deleted, the subquery finds none of them.
    def vmsWithoutHistory = from(vms)(v => where(v.id notIn from(vmHistories)(h => select(h.vmId))) select v.id)
    step("customer links of VMs without history")(customerVms.deleteWhere(_.vmId in vmsWithoutHistory))
    step("Operations samples of VMs without history")(vcopsVmCollections.deleteWhere(_.vmId in vmsWithoutHistory))
    step("VMs without history")(vms.deleteWhere(_.id in vmsWithoutHistory))
    // A host stays while any host history row or VM history row still names it.
    step("hosts without history")(hosts.deleteWhere(h => (h.id notIn from(hostHistories)(hh => select(hh.hostId))) and
      (h.id notIn from(vmHistories)(vh => select(vh.hostId)))))
  }
}
