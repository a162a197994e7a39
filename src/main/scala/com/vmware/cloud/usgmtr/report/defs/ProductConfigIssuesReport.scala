/*
 * Builds a single-month subreport of product configuration problems, one row per issue with
 * product, host, issue text and time. Rows come from collection messages timed within the selected
 * period. When that period spans the present, rows for current SRM, vROps, vCD and vSAN problems
 * are added. The companion object adjusts the options before it constructs the report.
 */
package com.vmware.cloud.usgmtr.report.defs

import org.squeryl.PrimitiveTypeMode.{from, _}

import com.vmware.cloud.usgmtr.commons.{Products, ServerType}
import com.vmware.cloud.usgmtr.model._
import com.vmware.cloud.usgmtr.report.{ReportOptions, ReportRow}
import com.vmware.cloud.usgmtr.schema.UmSchema._

object ProductConfigIssuesReport extends ReportDefinition {
  def title = "Product Configuration Issues"

  def id = 22

  def apply(ro: ReportOptions) = new ProductConfigIssuesReport(AbstractReport.reportOptionsAdjusted(ro))

  override def isSubreport: Boolean = true

  override def usesCustomers = false

  override def usesLicenseSets = false

  override def usesSingleMonthSelection = true
}

private[report] class ProductConfigIssuesReport(ro: ReportOptions) extends AbstractReport with SrmQueries {

  override def shouldSendToVMware() = ro.shouldSendToVMware

  def headings = List(Headings.Product, Headings.Hostname, "Issue", Headings.Time)
  override def rows: Iterable[ReportRow] = {
    val collectionMessagesWithinTimePeriod = from(collectionMsgs) { collectionMessage =>
      // Keeps only messages whose time falls in the reporting window. A missing server type id is
      // read as ServerType(0) when looking up the product name.
      where(betweenCoRo(collectionMessage.time.get, ro)).
        select(Products.names(ServerType(collectionMessage.serverTypeId.getOrElse(0))), collectionMessage.host, collectionMessage.message, collectionMessage.time)
    }
    val collectionIssues = collectionMessagesWithinTimePeriod map { h =>
      // A missing host becomes an empty string before the getPropertyValue lookup.
      ReportRow(List(h._1, getPropertyValue(h._2.getOrElse("")), h._3, h._4.get))
    }
    // A null instant means "now": current issues are added only when the period contains the present
    if (ro.startTime.isBefore(null) && ro.endTime.isAfter(null)) {
      // For current issues, the time column is this prefix joined to the tuple's second element,
      // not a message time.
      val from = "From "
      val srmRows = for {
        missingSrmConfigTuple <- missingSrmConfiguration
      } yield ReportRow(List(Headings.Srm, getPropertyValue(missingSrmConfigTuple._1.vcServer.host), Headings.SrmNoPair, from + missingSrmConfigTuple._2))
      val vropsRows = for {
        vropsNotReachableTuple <- VcOpsServer.hostNotReachable
      } yield ReportRow(List(Headings.VropsName, getPropertyValue(vropsNotReachableTuple._1), Headings.VropsNotReachable, from + vropsNotReachableTuple._2))
      val vcdRows = for {
        vcdNotReachableTuple <- Vcd.VcdNotReachable
      } yield ReportRow(List(Headings.Vcd, getPropertyValue(vcdNotReachableTuple._1), Headings.VcdNotReachable, from + vcdNotReachableTuple._2))
      val vsanRows = for {
        vsanNotWorkingTuple <- Clusters.vsanNotWorking
      } yield ReportRow(List(Headings.Vsan, getPropertyValue(vsanNotWorkingTuple._1), Headings.VsanClusterDisabled, from + vsanNotWorkingTuple._2))
      // Logged collection issues come first, followed by SRM, vROps, vCD and vSAN rows in that
      // order.
      collectionIssues ++ srmRows ++ vropsRows ++ vcdRows ++ vsanRows
    }
    else
      // A period wholly in the past or future yields only the logged messages.
      collectionIssues
  }
}
