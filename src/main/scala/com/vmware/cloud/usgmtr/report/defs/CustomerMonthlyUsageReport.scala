/*
 * Builds a per-customer monthly usage report. Per-customer counts and averages are first gathered
 * from protected VMs, the three vROps editions, NSX, vSAN clusters and bundle queries, each keyed
 * by an optional customer id. Then, for each customer found in any of those sources, in name
 * order, one row is emitted for every product figure that is not zero. Disaster-recovery rows from
 * createDRVmCountsByCust come after all customer rows. The column layout depends on the
 * anonymized-name option, so headings, rightAlignedCols and createRow must all change together.
 */
package com.vmware.cloud.usgmtr.report.defs

import scala.math.BigDecimal.double2bigDecimal

import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.model.VrOps
import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.report.ReportRow
import com.vmware.cloud.usgmtr.report.defs.AbstractReport.reportOptionsAdjusted
import com.vmware.cloud.usgmtr.report.defs.Headings.AvgBilledRamGb
import com.vmware.cloud.usgmtr.report.defs.Headings.AvgBilledVsanGb
import com.vmware.cloud.usgmtr.report.defs.Headings.AvgVmCount
import com.vmware.cloud.usgmtr.report.defs.Headings.vCAVName
import com.vmware.cloud.usgmtr.report.defs.Headings.VmCount
import com.vmware.cloud.usgmtr.report.defs.Headings.VsanSpaceUsageAdv
import com.vmware.cloud.usgmtr.report.defs.Headings.VsanSpaceUsageAdvAddon
import com.vmware.cloud.usgmtr.report.defs.Headings.VsanSpaceUsageStd
import com.vmware.cloud.usgmtr.report.defs.Headings.VsanSpaceUsageStdAddon
import com.vmware.cloud.usgmtr.report.defs.UnitsToReport.ProtectedVms
import com.vmware.cloud.usgmtr.schema.CustomerCluster
import com.vmware.cloud.usgmtr.schema.CustomerLocation
import com.vmware.cloud.usgmtr.schema.CustomerVm
import com.vmware.cloud.usgmtr.schema.Products
import com.vmware.cloud.usgmtr.schema.UmSchema.customerLocations
import com.vmware.cloud.usgmtr.schema.UmSchema.customers

/**
 * The options are stored once and read by every query and formatter call in rows; the companion
 * apply passes options already adjusted by reportOptionsAdjusted.
 */
private[report] class CustomerMonthlyUsageReport(
   ro: ReportOptions)
extends AbstractReport
        with BundleQueries
        with BundleUnitsFormatting
        with SrmQueries
        with VcopsQueries
        with VcdQueries
        with NsxQueries
        with SeparateProducts
        with VsanQueries {

   override def shouldSendToVMware(): Boolean = ro.shouldSendToVMware

   override def shouldAddAnonymizedCustomerName(): Boolean = ro.addAnonymizedCustomerName

   // We overwrite rows here and don't use usage calculation
   override def shouldSkipUsageCalculation: Boolean = true

   // The order here should match the `row` values below
   def headings =
      // The anonymized name sits in the second column, so each later column moves one place to the
      // right when it is enabled.
      if (shouldAddAnonymizedCustomerName())
         List(Headings.Customer, Headings.AnonymizedCustomer, Headings.Country, Headings.PostalCode, Headings.Product, Headings.UnitToMeasure, Headings.UnitsToBeReported)
      else
         List(Headings.Customer, Headings.Country, Headings.PostalCode, Headings.Product, Headings.UnitToMeasure, Headings.UnitsToBeReported)

   /**
    * Zero-based index of the units column: the seven-heading layout puts it at 6 and the
    * six-heading layout at 5.
    */
   override def rightAlignedCols: Set[Int] =
      if (shouldAddAnonymizedCustomerName()) {
         Set(6)
      } else {
         Set(5)
      }

   /**
    * Works in two phases: customer-keyed lookup maps are built first, then each selected customer
    * is turned into rows. A None key gathers VMs or clusters with no known customer; those figures
    * never reach the output, because only Some ids become customers with rows.
    */
   override def rows: Iterable[ReportRow] = {

      /** Utility class to hold a name and an id */
      case class CustNameId(name: String, id: Int)

      /** Utility class to hold an id and an optional customerId */
      case class IdCust[A](id: A, opCustId: Option[Int])

      // Partially applies the formatting flag, leaving a Double => Any that createRow uses as its
      // default formatter.
      val fnum = fmtNum[Double](ro.formatted) _

      import Headings.{Standard => StdStr, Advanced => AdvStr, Enterprise => EntStr}

      // Each lookup is loaded once and shared by all the grouping helpers below.
      val customerIdsByVmId = CustomerVm.customerIdsByVmId
      val customerIdsByClusId = CustomerCluster.customerIdsByClusterId
      val customerIdsByVmBiosUuid = CustomerVm.customerIdsByVmBiosUuid

      // Count of protected VMs (P-VM) per customer
      val protectedVmCountsByCustomer: Map[Option[Int], Int] = {
         // Each BIOS UUID is paired with its customer, if known, and then counted per customer.
         // Example: three UUIDs, two mapped to customer 5 and one unmapped, give Map(Some(5) -> 2,
         // None -> 1).
         val uuidIdCusts: Iterable[IdCust[String]] =
            protectedVmBiosUuids(ro).map { biosUuid =>
               IdCust(biosUuid, customerIdsByVmBiosUuid.get(biosUuid))
            }
         uuidIdCusts.groupBy(i => i.opCustId).mapValues(_.size)
      }

      // Count of vROps VMs per customer
      def countsByCust(vmIds: Iterable[Int]): Map[Option[Int], Int] = vmIds.map(vmId => IdCust(vmId, customerIdsByVmId.get(vmId))).groupBy(i => i.opCustId).mapValues(_.size)

      val vropsStdVmCountsByCustomer = countsByCust(vropsStdVmIds(ro))
      val vropsAdvVmCountsByCustomer = countsByCust(vropsAdvVmIds(ro))
      val vropsEntVmCountsByCustomer = countsByCust(vropsEntVmIds(ro))

      //
      // NSX
      //
      def avgByCust(avgs: Iterable[(Int, Double)]): Map[Option[Int], Double] = {
         // The input pairs are (vmId, average), and the average is carried in IdCust's id field
         // before being summed. Example: (10, 0.5) and (11, 0.25), both owned by customer 7, give
         // Some(7) -> 0.75.
         avgs.map(av => IdCust(av._2, customerIdsByVmId.get(av._1))).groupBy(i => i.opCustId).mapValues(_.map(_.id).sum)
      }

      // Each call passes a different selector to nsxVmIdsWithAvgtime; the three results are added
      // together later into a single NSX row per customer.
      val nsxEntAvgVmCountsByCustomer = avgByCust(nsxVmIdsWithAvgtime(ro, 1))
      val nsxAdvAvgVmCountsByCustomer = avgByCust(nsxVmIdsWithAvgtime(ro, 2))
      val nsxBaseAvgVmCountsByCustomer = avgByCust(nsxVmIdsWithAvgtime(ro, 3))

      //
      // Bundle
      //
      // Map of customerId to its bundle rows
      val bundleRowsByCustomer = bundleRows(ro, byCustomer = true)

      // Count of vSAN clusters per customer
      def countsClusByCust(clusterIds: Iterable[Int]): Map[Option[Int], Int] = clusterIds.map(clusterId => IdCust(clusterId, customerIdsByClusId.get(clusterId))).groupBy(i => i.opCustId).mapValues(_.size)

      // These cluster counts only decide which customers get rows. The vSAN row values come from
      // vsanBundleUsageByCustomer and are looked up by customer name.
      val vsanClustersByCustomer: Map[Option[Int], Int] = countsClusByCust(vsanClusterIds(ro))

      // Rows with no units are left out
      def createRow(customerName: String, customerCountry: String, postalCode: String, product: String, unit: String, units: Double, formatter: Double => Any = fnum): Option[ReportRow] = {
         // Exact zero test: a customer missing from a lookup falls back to 0 and so gets no row,
         // while negative or tiny nonzero values still produce one.
         if (units == 0) {
            None
         } else {
            // Each branch must list its cells in the same order as the matching headings list.
            if (shouldAddAnonymizedCustomerName()) {
               Some(ReportRow(List(
                  handleCustomerName(customerName),
                  obfuscateCustomerName(customerName),
                  customerCountry,
                  postalCode,
                  product,
                  unit,
                  formatter(units)
               )))
            } else {
               Some(ReportRow(List(
                  handleCustomerName(customerName),
                  customerCountry,
                  postalCode,
                  product,
                  unit,
                  formatter(units)
               )))
            }
         }
      }

      // Built without the customers table: the name is the org name with the org id in
      // parentheses, and country and postal code are left empty. These rows are appended after
      // every customer row and are not sorted with them.
      val drByCustomerRows: List[ReportRow] = {
         createDRVmCountsByCust(ro).flatMap { row =>
            createRow(row.orgName + s" (${row.orgId})", "", "", vCAVName, UnitsToReport.ValueToString(UnitsToReport.ProtectedVms), row.count, fnum)
         }.toList
      }

      // Customer ids that appear in any of the above maps; keys of None are left out
      val customerIdsWithRows: Set[Int] = {

         // Drops None keys, so unmapped usage adds no customer.
         def custIds(m: Map[Option[Int], _]): Set[Int] = m.keys.collect { case Some(customerId) => customerId }.toSet

         // bundleRowsByCustomer is already keyed by plain customer ids, so its keySet is joined
         // directly.
         custIds(protectedVmCountsByCustomer) ++
               custIds(vropsStdVmCountsByCustomer) ++
               custIds(vropsAdvVmCountsByCustomer) ++
               custIds(vropsEntVmCountsByCustomer) ++
               custIds(nsxEntAvgVmCountsByCustomer) ++
               custIds(nsxAdvAvgVmCountsByCustomer) ++
               custIds(nsxBaseAvgVmCountsByCustomer) ++
               custIds(vsanClustersByCustomer) ++
               bundleRowsByCustomer.keySet
      }

      // We don't care about customers not in the above maps
      // Sort by name
      val sortedCustNameIds = from(customers)(c => select(CustNameId(c.name, c.id))).filter(c => customerIdsWithRows.contains(c.id)).toSeq.sortBy(_.name)

      // Each customer expands into zero or more rows, in the fixed product order below.
      sortedCustNameIds.flatMap { cni =>

         // Only the first location is used. A customer without one gets a placeholder, so its
         // country and postal code cells are empty.
         val clo = customerLocations.where(l => l.customerId === cni.id).headOption.getOrElse(CustomerLocation(0, 0, "", ""))

         // Emits a VM-count row only when the product id is in separateProductIds; otherwise the
         // product is left out for this customer.
         def ifSeparate(product: Products.Value, productName: String, countsByCustomer: Map[Option[Int], Int]): Option[ReportRow] =
            if (separateProductIds.contains(product.id)) {
               createRow(cni.name, clo.countryCode, clo.postalCode, productName, VmCount, countsByCustomer.getOrElse(Some(cni.id), 0).toDouble)
            } else {
               None
            }

         // Takes a figure that has already been summed and formats it with the bundle-unit
         // formatter instead of fnum.
         def ifNsxSeparate(product: Products.Value, productName: String, countsByCustomer: Double): Option[ReportRow] =
            if (separateProductIds.contains(product.id)) {
               createRow(cni.name, clo.countryCode, clo.postalCode, productName, AvgVmCount, countsByCustomer, formatBundleUnits(ro.formatted) _)
            } else {
               None
            }

         // One row per bundle entry of this customer. The product label is BundleNew filled with
         // the bundle name, and the units are the entry's average, rounded on output.
         val bundleReportRows: Seq[ReportRow] = {
            bundleRowsByCustomer.get(cni.id).toSeq.flatMap { rowsByCust =>
               rowsByCust.flatMap { bundleRow =>
                  createRow(cni.name, clo.countryCode, clo.postalCode, Headings.BundleNew.format(bundleRow.bundle.name), AvgBilledRamGb, bundleRow.average, formatBundleUnitsRound(ro.formatted) _).map(reportRow => reportRow)
               }
            }
         }

         // Adds up the average VM counts of all NSX products
         def allNsxProductsAvgVmCountsByCustomer: Double =
            // Missing entries count as 0.0, so the total is the sum of whichever NSX selectors
            // have data for this customer.
            List(nsxEntAvgVmCountsByCustomer, nsxAdvAvgVmCountsByCustomer, nsxBaseAvgVmCountsByCustomer)
                  .map(product => product.getOrElse(Some(cni.id), 0.0d))
                  .sum

         // Per-customer order: SRM, the four vSAN variants, vROps standard and advanced, then
         // vROps enterprise and NSX when separate, then bundle rows. vsanBundleUsageByCustomer is
         // called again for every vSAN row of every customer.
         List(
            createRow(cni.name, clo.countryCode, clo.postalCode, Headings.Srm, UnitsToReport.ValueToString(ProtectedVms), protectedVmCountsByCustomer.getOrElse(Some(cni.id), 0).toDouble),
            createRow(cni.name, clo.countryCode, clo.postalCode, Headings.VsanSpaceUsageStd, AvgBilledVsanGb, vsanBundleUsageByCustomer(ro, VsanSpaceUsageStd).get(cni.name).getOrElse(0.0), formatBundleUnits(ro.formatted) _),
            createRow(cni.name, clo.countryCode, clo.postalCode, Headings.VsanSpaceUsageAdv, AvgBilledVsanGb, vsanBundleUsageByCustomer(ro, VsanSpaceUsageAdv).get(cni.name).getOrElse(0.0), formatBundleUnits(ro.formatted) _),
            createRow(cni.name, clo.countryCode, clo.postalCode, Headings.VsanSpaceUsageStdAddon, AvgBilledVsanGb, vsanBundleUsageByCustomer(ro, VsanSpaceUsageStdAddon).get(cni.name).getOrElse(0.0), formatBundleUnits(ro.formatted) _),
            createRow(cni.name, clo.countryCode, clo.postalCode, Headings.VsanSpaceUsageAdvAddon, AvgBilledVsanGb, vsanBundleUsageByCustomer(ro, VsanSpaceUsageAdvAddon).get(cni.name).getOrElse(0.0), formatBundleUnits(ro.formatted) _),
            createRow(cni.name, clo.countryCode, clo.postalCode, VrOps.productName(StdStr), VmCount, vropsStdVmCountsByCustomer.getOrElse(Some(cni.id), 0).toDouble),
            createRow(cni.name, clo.countryCode, clo.postalCode, VrOps.productName(AdvStr), VmCount, vropsAdvVmCountsByCustomer.getOrElse(Some(cni.id), 0).toDouble),
            ifSeparate(Products.VropsEnterprise, VrOps.productName(EntStr), vropsEntVmCountsByCustomer),
            ifNsxSeparate(Products.NsxEnterprise, Headings.NsxEnterprise, allNsxProductsAvgVmCountsByCustomer)
         ).flatten ++ bundleReportRows
      } ++ drByCustomerRows
   }

}

/**
 * Describes the report to the framework: identifier, title, construction and which selection
 * inputs it takes.
 */
object CustomerMonthlyUsageReport extends ReportDefinition {

   def id: Int = 24

   def title: String = "Customer Monthly Usage"

   /**
    * Options pass through reportOptionsAdjusted first, so the class never sees the caller's raw
    * options.
    */
   def apply(ro: ReportOptions) = new CustomerMonthlyUsageReport(reportOptionsAdjusted(ro))

   override def usesCustomers: Boolean = false

   override def usesLicenseSets: Boolean = false

   /**
    * The report covers one selected month, so the per-customer averages and counts apply to that
    * month.
    */
   override def usesSingleMonthSelection: Boolean = true

   override def containsCustomerName: Boolean = true
}
