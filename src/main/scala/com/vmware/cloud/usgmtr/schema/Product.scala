/*
 * Describes a product as an integer id, a name and a separable flag, and lists twelve product
 * values with fixed numeric ids.
 */
package com.vmware.cloud.usgmtr.schema

case class Product(
                           val id: Int,
                           val name: String,
                           val separable: Boolean
                           ) {
}

/**
 * Explicit ids let Products(n) find a value by number; numbers outside 1 to 12 throw
 * NoSuchElementException.
 */
object Products extends Enumeration {
  val VsphereEnterprise = Value(1)
  val VsphereEnterprisePlus = Value(2)
  val VsphereStandard = Value(3)
  val VcenterServerStd = Value(4)
  val NsxEnterprise = Value(5)
  val NsxAdvanced = Value(6)
  val NsxBase = Value(7)
  val VropsEnterprise = Value(8)
  val LogInsight = Value(9)
  val VcloudDirector = Value(10)
  val Vrb4CloudAdv = Value(11)
  val ChargeBackMgr = Value(12)
}
