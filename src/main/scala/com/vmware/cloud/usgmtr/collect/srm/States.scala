/*
 * Groups SRM protection group states into local and remote sets, and interestingStates lists the
 * remote ones first, then the local ones.
 */
package com.vmware.cloud.usgmtr.collect.srm

import com.vmware.srm.SrmProtectionGroupProtectionState
import com.vmware.srm.SrmProtectionGroupProtectionState._

object States {
  val localStates = Seq(READY, FAILED_OVER)
  val remoteStates = Seq(PARTIALLY_RECOVERED, RECOVERING, RECOVERED, TESTING, SHADOWING)
  val interestingStates: Seq[SrmProtectionGroupProtectionState] = remoteStates ++ localStates
}
