/*
 * Builds a vSAN subreport that lists vSAN storage usage per vCenter server for four license
 * editions. The companion object supplies the title, id and single-month report options, and
 * builds the report from adjusted options. The class queries each edition separately and joins the
 * resulting rows.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.{ReportOptions, ReportRow}

import java.text.NumberFormat

/**
 * vSAN Report By Server (Subreport)
 */
object VsanByServerReport extends ReportDefinition {
   def title = "Virtual SAN by vCenter Server"
   def id = 31
   def apply(ro:ReportOptions) = 
      new VsanByServerReport(AbstractReport.reportOptionsAdjusted(ro))

   override def isSubreport = true
   override def usesCustomers = false
   override def usesLicenseSets = false
   override def usesSingleMonthSelection = true
}

private[report] class VsanByServerReport(ro:ReportOptions) extends AbstractReport with VsanQueries {
  
  override def shouldSendToVMware() = ro.shouldSendToVMware
  
  def headings = "Product" :: "vCenter Hostname" :: "Version" :: "License Key" ::  "GBs to be Reported" :: Nil
  
  /**
   * Index 4 is the zero-based position of "GBs to be Reported" in headings, so only that column is
   * right-aligned.
   */
  override def rightAlignedCols = Set(4)
  
   override def rows : Iterable[ReportRow] = {
    val fnum = NumberFormat.getInstance;
     def ff (v: Long) = fnum.format(v)

     // Rows are sorted by the stored hostname before getPropertyValue maps it for display, so the
     // order follows the raw name.
     val vsanStdRows =
       getVsanVmpsRows(vsanStorageUsage_std(ro), "VMware VSAN Standard")
         .toList.sortBy(s => s.hostname).map(s => ReportRow(List(Headings.VsanSpaceUsageStd, getPropertyValue(s.hostname), s.version, s.licenseKey, s.vsanUsage)));
     val vsanAdvRows =
       getVsanVmpsRows(vsanStorageUsage_adv(ro), "VMware VSAN Advanced")
         .toList.sortBy(s => s.hostname).map(s => ReportRow(List(Headings.VsanSpaceUsageAdv, getPropertyValue(s.hostname), s.version, s.licenseKey, s.vsanUsage)));
     val vsanStdAddonRows =
       getVsanVmpsRows(vsanStorageUsage_std_with_addon(ro), "VMware VSAN Standard Addon")
         .toList.sortBy(s => s.hostname).map(s => ReportRow(List(Headings.VsanSpaceUsageStdAddon, getPropertyValue(s.hostname), s.version, s.licenseKey, s.vsanUsage)));
     val vsanAdvAddonRows =
       getVsanVmpsRows(vsanStorageUsage_adv_with_addon(ro), "VMware VSAN Advanced Addon")
         .toList.sortBy(s => s.hostname).map(s => ReportRow(List(Headings.VsanSpaceUsageAdvAddon, getPropertyValue(s.hostname), s.version, s.licenseKey, s.vsanUsage)));
     
       // The output keeps the editions in the order Standard, Advanced, Standard Addon, Advanced
       // Addon, each sorted by hostname. An edition with no usage adds no rows.
       vsanStdRows ::: vsanAdvRows ::: vsanStdAddonRows ::: vsanAdvAddonRows
  }
}
