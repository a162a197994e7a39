package com.vmware.cloud.usgmtr.apimsg

import com.vmware.vim25.{ObjectUpdateKind, PropertyChangeOp}

case class ChangeSet(kind: ObjectUpdateKind, moType: String, moId: String,
                     props: Iterable[MoProperty]) {
  // For event history collectors, removals and added alarms are left out of the output
  override def toString: String =
    // Each change set starts on its own line, and mkString joins properties with no separator.
    s"\n$kind $moType $moId" +
      props
        .filterNot { p =>
          // The Alarm check matches on the property's string form, so any added property whose
          // text names that class is dropped.
          moType == "EventHistoryCollector" &&
            (
              p.propertyChangeOp == PropertyChangeOp.REMOVE || (
                p.propertyChangeOp == PropertyChangeOp.ADD &&
                  p.toString.contains("com.vmware.vim25.Alarm")
                )
              )
        }
        .mkString
}
