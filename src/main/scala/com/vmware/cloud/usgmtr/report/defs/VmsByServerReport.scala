/*
 * Builds a six-column report of managed virtual machines per product server for a single selected
 * month, with a section each for vCenter, SRM, vCD, vC Ops, vRA/vRO and NSX. The companion object
 * is the report definition: it adjusts the incoming options and constructs the report class, whose
 * rows method pulls VM counts and license keys from the mixed-in query traits, caches and schema
 * tables. Sections are concatenated in a fixed order, and most are followed by a Total row and a
 * blank spacer only when their count is positive.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.model.VrOps
import org.squeryl.PrimitiveTypeMode._
import com.vmware.cloud.usgmtr.model._
import com.vmware.cloud.usgmtr.report.{ReportRow, ReportOptions}
import Licenses._
import com.vmware.cloud.usgmtr.schema.UmSchema
import scalaz.Scalaz._
import java.text.NumberFormat
import com.vmware.cloud.usgmtr.collect.vcac.VcacCache

private[report] class VmsByServerReport(private[this] val ro: ReportOptions)
	extends AbstractReport
	with VcQueries
	with VcdQueries
	with VcopsQueries
	with VcacQueries
	with SrmQueries
	with NsxQueries {

	/**
	 * Delegates to the report options, so the same report class answers differently per request.
	 */
	override def shouldSendToVMware(): Boolean = ro.shouldSendToVMware

	def headings = List("Product", Headings.Hostname, "Version",  "License Key", "# VMs under Management", "Target vCenter")

	/**
	 * The 4 matches the position of the VM count heading when counted from zero.
	 */
	override def rightAlignedCols = Set(4)

	/**
	 * Each section is built independently from maps keyed by server id. A server missing from its
	 * count map, or with a count of zero, yields no row, because the Option for-comprehensions
	 * filter on numVms > 0.
	 */
	override def rows: Iterable[ReportRow] = {

		case class hostMoidLic(hostMoId: String, lic: String)

		// Uses the default locale, so 12345 renders as "12,345" under a US locale.
		val fnum = NumberFormat.getInstance();
		def ff(v: Long) = fnum.format(v)

		val vmCountsByVc = createVmCountsByVc(ro)
		val vmCountsByVcd = createVmCountsByVcd(ro)
		val vmCountsByVcops = vmCountsByVcopsServerId(ro)
		val keysByVcsaHost = keysByTcpHost
		val keysByEntityId = Licenses.keysByEntityId
		val oldBillableLicenseCategoryName = "vCAN"
		val newBillableLicenseCategoryName = "VCPP"

		// Rewrites the old billing category name to the new one for display only; e.g. "vCAN"
		// shows as "VCPP", and any other name passes through unchanged.
		def displayVCPPLicenseCategory(licenseCategoryName: String): String = {
			if (licenseCategoryName.equals(oldBillableLicenseCategoryName))
				newBillableLicenseCategoryName
			else
				licenseCategoryName
		}

		/*
		 * First get the list of VCs.  Then for each, get the host-by-host breakout of vSphere license key usage.
		 * Concatenate the VC-level row with the host-level rows.
		 */

		val vcRows =
			UmSchema.vcServers
				.toList
				.flatMap(s => {
							 for {numVms <- vmCountsByVc.get(s.id)
										if numVms > 0
										// Bound inside the for after the guard, so host summaries
										// are only queried for vCenters that actually manage VMs.
										val hostLicenseSummaryRows = createVcHostsLicenseSummary(ro, s.id).map(hLic =>
																																						 ReportRow(List("",
																																														"",
																																														"",
																																														hLic.licenseKey + "(ESX, " + displayVCPPLicenseCategory(hLic.billingCategory) + ")",
																																														"",
																																														""
																																							)))
							 } yield {
								 // The vCenter row is prepended to its host rows, so each vCenter
								 // is immediately followed by its per-host license lines. The
								 // scalaz ~ unwraps the key Option to an empty string when the
								 // instance UUID has no key.
								 ReportRow(List(
									 Headings.Vc ,
									 getPropertyValue(s.host),
									 s.version,
									 ~keysByEntityId.get(s.instanceUuid) + "(VC)",
									 ff(numVms),
									 ""
									 )) +: hostLicenseSummaryRows
							 }
						 })

		val srmList = VcCache.getLicenses.filter( _.productName == ProductNames.Srm)

		val srmRows =
			srmList
				.toList
				.flatMap(s => {
							 for {
								 // One SRM row is produced for each value that getSrmHost returns
								 // for the license's display name.
								 srm <- getSrmHost(s.entityDisplayName)
								 if srm != None
							 } yield {
								 ReportRow(List(
									 Headings.Srm,
									 getPropertyValue(srm),
									 s.productVersion,
									 s.key,
									 "",
									 getPropertyValue(s.entityDisplayName)
									 ))
							 }
						 }
				)

		val numSrmVms = numProtectedVms(ro)

		val vcdRows =
			UmSchema.vcdServers
			.toList
			.sortBy(_.host)
			.flatMap(s => {
				for {numVms <- vmCountsByVcd.get(s.id)
						if (numVms > 0)
				} yield {
					ReportRow(List(
						Headings.Vcd,
						getPropertyValue(s.host),
						s.version,
						s.serialNumber,
						ff(numVms),
						""
						))
				}
			})

		val vcopsRows =
			UmSchema.vcopsServers
			.toList
			.sortBy(_.host)
			.flatMap(s => {
				for {numVms <- vmCountsByVcops.get(s.id)
						if (numVms > 0)
				} yield {
					ReportRow(List(
						VrOps.productName(VcopsLicenseNames.nameForId(s.licenseNameId)) + " (managed)",
						getPropertyValue(s.host),
						s.version,
						VcCache.getVcopsVropsKey(s.host, s.id, s.version.charAt(0).asDigit ).getOrElse(""),
						ff(numVms),
						getPropertyValue(s.vcServers.filter(v => v.active).map(_.host).toSeq.sorted.mkString(", ")))
						)
				}
			})

		// NSX counts are Doubles, accumulated here and truncated with toLong only for display,
		// e.g. 12.7 shows as 12.
		var vmCountByNsxBase:Double = 0
		val nsxBaseReportRows = getNsxVMPSRows(nsxVmCountByVcId(ro,3,false), Headings.NsxBase ).toList.sortBy(_.targetVc)
		val nsxBaseRows = for (s <- nsxBaseReportRows) yield {ReportRow(List(s.product, getPropertyValue(s.nsxHost), s.version, s.licenseKey, ff(s.managedVMs.toLong), getPropertyValue(s.targetVc)))}
		nsxBaseReportRows.foreach(s => vmCountByNsxBase += s.managedVMs)

		var vmCountByNsxAdv:Double = 0
		val nsxAdvReportRows = getNsxVMPSRows(nsxVmCountByVcId(ro,2,false), Headings.NsxAdvanced ).toList.sortBy(_.targetVc)
		val nsxAdvRows = for (s <- nsxAdvReportRows) yield {
			ReportRow(List(s.product, getPropertyValue(s.nsxHost), s.version, s.licenseKey, ff(s.managedVMs.toLong), getPropertyValue(s.targetVc)))}
		nsxAdvReportRows.foreach(s => vmCountByNsxAdv += s.managedVMs)

		var vmCountByNsxEnt:Double = 0
		val nsxEntReportRows = getNsxVMPSRows(nsxVmCountByVcId(ro,1,false), Headings.NsxEnterprise ).toList.sortBy(_.targetVc)
		val nsxEntRows = for (s <- nsxEntReportRows) yield {
			ReportRow(List(s.product, getPropertyValue(s.nsxHost), s.version, s.licenseKey, ff(s.managedVMs.toLong), getPropertyValue(s.targetVc)))}
		nsxEntReportRows.foreach(s => vmCountByNsxEnt += s.managedVMs)

		// Converted to a List so it can be traversed twice, once for the sum and once for the
		// rows.
		val mmvm = maxManagedVmsForMonth(ro).toList

		// are there *any* vRA/vRO servers with > 0 VMs?
		val vcacMaxesSum = mmvm.map(_.maxValue).sum

		val vcacRows =
			for (sm <- mmvm
					 if sm.maxValue > 0)
			yield ReportRow(List(
				Headings.Vcac,
				getPropertyValue(sm.server.host),
				VcacCache.getVersion(sm.server.cafeHost),
				VcacCache.getLicenseKey(sm.server.cafeHost),
				ff(sm.maxValue),
				VcacCache.getTargetVC(sm.server.cafeHost)
				))

		val numVcdVms = vmCountsByVcd.values.sum

		val numVcopsVms = vmCountsByVcops.values.sum

		val numNsxManagedVms = vmCountByNsxBase + vmCountByNsxAdv + vmCountByNsxEnt

		val totalVmsOnVcs = vmCountsByVc.values.sum
		val blankRow = ReportRow(List("","","","","",""))
		// Only include blank row if we have a total.
		val emptyRowList = Nil:List[ReportRow]
		val blankRowList = List(blankRow)
		val hostedTotalRow =
			if (totalVmsOnVcs > 0) List(ReportRow(List("Total", "", "", "", ff(totalVmsOnVcs),"")), blankRow) else emptyRowList
		val srmCountRowList =
			if (numSrmVms > 0) List(ReportRow(List("Total", "", "", "", numSrmVms,"")), blankRow) else emptyRowList
		val vcdCountRowList =
			if (numVcdVms > 0) List(ReportRow(List("Total", "", "", "", numVcdVms,"")), blankRow) else emptyRowList
		val vcopsCountRowList =
			if (numVcopsVms > 0) List(ReportRow(List("Total", "", "", "", numVcopsVms,"")), blankRow) else emptyRowList
		val vcacCountRowList =
			if (vcacMaxesSum > 0) List(ReportRow(List("Total", "", "", "", vcacMaxesSum,"")), blankRow) else emptyRowList
		val nsxManagedTotalRow =
			// The NSX total is compared after truncation, so a combined count of 0.4 produces no
			// total row. It also gets no trailing blank row, because it closes the report.
			if ( numNsxManagedVms.toLong > 0 ) List(ReportRow(List("Total", "", "", "", ff(numNsxManagedVms.toLong),""))) else emptyRowList

		// Every ":::" operand is a List, so an empty section contributes nothing and the fixed
		// section order is preserved.
		vcRows.flatten ::: hostedTotalRow ::: srmRows ::: srmCountRowList ::: vcdRows ::: vcdCountRowList :::
			vcopsRows ::: vcopsCountRowList ::: vcacRows ::: vcacCountRowList :::
			nsxBaseRows ::: nsxAdvRows ::: nsxEntRows ::: nsxManagedTotalRow

	}

}

object VmsByServerReport extends ReportDefinition {

	def title = "Virtual Machines by Product Server"

	def id = 19

	/**
	 * The options are normalised by reportOptionsAdjusted before the report class ever sees them.
	 */
	def apply(ro: ReportOptions) = new VmsByServerReport(AbstractReport.reportOptionsAdjusted(ro))


	override def isSubreport = true

	override def usesCustomers = false
	override def usesLicenseSets = false
	/**
	 * A single month is selected, which matches maxManagedVmsForMonth reading per-month maxima for
	 * vRA/vRO.
	 */
	override def usesSingleMonthSelection = true

}
