/*
 * Traits exposing a record's parent id, as required or optional.
 */
package com.vmware.cloud.usgmtr.collect.mngobj

trait Parented extends ManagedObj {
  val parentMoId: String
}

trait FolderParented extends ManagedObj {
  val opParentFolderMoId: Option[String]
}
