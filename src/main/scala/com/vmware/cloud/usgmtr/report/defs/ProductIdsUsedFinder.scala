/*
 * Turns one VM's license settings into the set of product ids it uses: the numeric vSphere and NSX
 * codes each pick at most one edition, and each true flag adds its own product.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.schema.Products

case class ProductIdsUsedFinder(vcopsVmIds: Set[Int]) {
  def productIdsUsed(vmId: Int,
                     vSphereLicenseType: Int,
                     nsxType: Int,
                     vrops: Boolean,
                     logInsight: Boolean,
                     vcd: Boolean,
                     vrb: Boolean,
                     chargeBackMgr: Boolean): Set[Int] = {

    case class IdFn(productId: Int,
                    isProductUsed: () => Boolean)

    // Only codes 1, 2 and 3 match an edition, so any other code, such as 0, adds no product from
    // that family.
    val idsAndFunctions = Seq(
      IdFn(Products.VsphereEnterprise.id, () => vSphereLicenseType == 1),
      IdFn(Products.VsphereEnterprisePlus.id, () => vSphereLicenseType == 2),
      IdFn(Products.VsphereStandard.id, () => vSphereLicenseType == 3),
      IdFn(Products.NsxEnterprise.id, () => nsxType == 1),
      IdFn(Products.NsxAdvanced.id, () => nsxType == 2),
      IdFn(Products.NsxBase.id, () => nsxType == 3),
      IdFn(Products.VropsEnterprise.id, () => vrops),
      IdFn(Products.LogInsight.id, () => logInsight),
      IdFn(Products.VcloudDirector.id, () => vcd),
      IdFn(Products.Vrb4CloudAdv.id, () => vrb),
      IdFn(Products.ChargeBackMgr.id, () => chargeBackMgr)
    )

    // Example: vSphereLicenseType 2, nsxType 0 and only logInsight true give the Enterprise Plus
    // and LogInsight ids.
    idsAndFunctions
      .filter(_.isProductUsed())
      .map(_.productId)
      .toSet
  }
}
