/*
 * Assigns each VM usage span to a bundle and totals billed memory per bundle. All bundle, product
 * and product-in-bundle rows are queried once at construction, so building an instance needs an
 * open Squeryl session. cappedMemoryByBundleId folds spans through bundleForSpan, which asks
 * ProductIdsUsedFinder for the VM's products, drops those reported separately, and takes the
 * lowest-point bundle covering the rest.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.schema.{Bundle, UmSchema}
import org.squeryl.PrimitiveTypeMode._
import scalaz.Scalaz._

// Bundler looks at a VmSpan's product usage and determines, based on
// "highest point bundle" rules, which bundle the VM falls into.
private class Bundler(ro: ReportOptions, vcopsVmIds: Set[Int]) extends Loggable {

  /**
   * Id of a bundle whose points equal the batch-2 maximum; with no batch-2 bundles the maximum
   * falls back to 0, and ties keep the first row returned.
   */
  private val highestPointBundle:Option[Int] = from(UmSchema.bundles)(b => where(b.points.===(
    singleColComputeQuery2Scalar(from(UmSchema.bundles)(bd => where(bd.batch.===(2)) compute(max(bd.points)))).getOrElse(0))) select(b.id)).headOption

  /**
   * Ascending points order means find in bundleForSpan returns the cheapest bundle that fits.
   */
  private val bundlesBatch1 = from(UmSchema.bundles)(bundle =>
    where(bundle.batch === 1)
      select (bundle)
      orderBy (bundle.points)
  ).toVector

  private val bundlesBatch2 = from(UmSchema.bundles)(bundle =>
    where(bundle.batch === 2)
      select (bundle)
      orderBy (bundle.points)
  ).toVector

  private type BundleId = Int
  private val productNamesById:Map[Int, String] = view2QueryAll(UmSchema.products).map(p=>(p.id, p.name)).toMap
  private val separateProductIds = view2QueryAll(UmSchema.separateProducts).map(_.productId).toSet

  private val pif = new ProductIdsUsedFinder(vcopsVmIds)

  /**
   * This map has no default, so every bundle searched in bundleForSpan needs at least one product
   * row here.
   */
  private val productIdsByBundleId:Map[Int,Set[Int]] = {
    view2QueryAll(UmSchema.productInBundles)
      .groupBy(_.bundleId)
      .map(kv=>kv._1 -> kv._2.map(_.productId).toSet)
  }

  // Returns map of bundle IDs to billed memory.
  def cappedMemoryByBundleId(vmSpans: Iterable[VmSpan], batchNum: Int):Map[BundleId, Double] = {

    logDebug(productIdsByBundleId)

    // The 0.0 default lets a bundle's first span be added without a presence check.
    val emptyMap = Map[BundleId, Double]().withDefaultValue(0.0)

    vmSpans.foldLeft(emptyMap) { (map, span) =>

      val (notSeparateProductIdsUsedByVm, opBundle) = bundleForSpan(span, batchNum)
      if (!opBundle.isDefined || notSeparateProductIdsUsedByVm.size == 0) {
        logDebug(s"VM ${span.vmId} didn't land in a bundle.")
      }
      else {
        logDebug(s"VM ${span.vmId}, products: ${notSeparateProductIdsUsedByVm.toSeq.sorted.map(productNamesById).mkString("(", ", ", ")")}, bundle: ${(opBundle.get.map(_.name) | "")}")
      }

      if (opBundle.isDefined) {
        // The scalaz | acts as getOrElse: Some(None), where no bundle fit, leaves the map
        // unchanged. Two spans landing in bundle 4 with 10.0 and 5.5 give 15.5.
        opBundle.get.map { bundle =>
          val newSum = map(bundle.id) + span.billedVramMbh

          map + (bundle.id -> newSum)
        } | map
      }
      else map
    }
  }

  /**
   * The outer None means none of products 1, 2 or 3 was used; Some(None) means no bundle fit.
   */
  def bundleForSpan(span: VmSpan, batchNum:Int): (Set[Int], Option[Option[Bundle]]) = {
    val bundles = if (batchNum == 2) bundlesBatch2 else bundlesBatch1
    val productIdsUsedByVm = pif.productIdsUsed(span.vmId, span.vSphereLicenseType, span.nsxType, span.isVrops, span.logInsight, span.vcd, span.vrb, span.chargeBackMgr)
    var notSeparateProductIdsUsedByVm = productIdsUsedByVm diff separateProductIds
    if (!productIdsUsedByVm.contains(1) &&
      !productIdsUsedByVm.contains(2) &&
      !productIdsUsedByVm.contains(3)){
      // none of products 1, 2 or 3 used: no bundle is looked up
      (notSeparateProductIdsUsedByVm, None)
    }
    else{
      // Both branches diff from the full used set, replacing the separateProductIds result: used
      // {1,3,5} gives {1,3}, while used {1,6} gives {1}.
      if(productIdsUsedByVm.contains(1) || productIdsUsedByVm.contains(3)){
        // products reported separately are left out of the bundle matching
        if(productIdsUsedByVm.contains(3)) {
          val reportSeparatelyProductIds = Set(5, 6, 7, 8, 9, 10, 11, 12)
          notSeparateProductIdsUsedByVm = productIdsUsedByVm diff reportSeparatelyProductIds
        }
        else if(productIdsUsedByVm.contains(1)) {
          val reportSeparatelyProductIds = Set(5, 6, 7, 8, 9, 3)
          notSeparateProductIdsUsedByVm = productIdsUsedByVm diff reportSeparatelyProductIds
        }
      }
      // The catch-all matches any VM, so bundles after it are never picked; in batch 1 it may be
      // absent, leaving only exact coverage.
      val opBundle = bundles find { bundle =>
        val productIdsOfThisBundle = productIdsByBundleId(bundle.id)

        val productsNotInThisBundle = notSeparateProductIdsUsedByVm diff productIdsOfThisBundle
        // Bundle fits if all the VM's used products can be found in the bundle,
        // or if it's the highest point bundle, since that's the catch-all
        bundle.id == highestPointBundle.getOrElse(0) || productsNotInThisBundle.isEmpty
      }
      (notSeparateProductIdsUsedByVm, Some(opBundle))
    }
  }

  def isVrops(vmId: Int):Boolean = vcopsVmIds.contains(vmId)

  def bundlesById(batchNum: Int):Vector[Bundle] = {
    // Any value other than 1 selects batch 2 here, whereas bundleForSpan treats any value other
    // than 2 as batch 1.
    val bundles = if (batchNum == 1) bundlesBatch1 else bundlesBatch2
    bundles.sortBy(_.id)
  }
}
