/*
 * Immutable case-class record holding an integer id, a name, points and batch.
 */
package com.vmware.cloud.usgmtr.schema

case class Bundle (
  id: Int,
  name: String,
  points: Int,
  batch: Int
)
