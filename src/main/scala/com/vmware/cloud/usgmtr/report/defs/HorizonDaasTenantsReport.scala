/*
 * Lists each tenant's monthly DaaS desktop and session quotas, one row per nonzero quota. rows
 * takes monthly maxima from daasQuotaMaxes, skips entries without a tenant and emits up to two
 * rows per tenant. An anonymized-name column, when requested, is added after the tenant column.
 * This shifts the right-aligned units column.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.{ReportOptions, ReportRow}
import java.text.NumberFormat

private[report]
class HorizonDaasTenantsReport(ro: ReportOptions)
  extends AbstractReport
    with DaasQueries
    with SeparateProducts {

  override def shouldSendToVMware(): Boolean = ro.shouldSendToVMware

  override def shouldAddAnonymizedCustomerName(): Boolean = ro.addAnonymizedCustomerName

  def headings = if (shouldAddAnonymizedCustomerName) {
    List(
      Headings.Tenant,
      Headings.AnonymizedTenant,
      Headings.Product,
      Headings.UnitToMeasure,
      Headings.UnitsToBeReported)
  } else {
    List(
      Headings.Tenant,
      Headings.Product,
      Headings.UnitToMeasure,
      Headings.UnitsToBeReported)
  }

  /**
   * Zero-based index of the units column: 4 with the anonymized column, 3 without.
   */
  override def rightAlignedCols =if (shouldAddAnonymizedCustomerName) Set(4) else Set(3)

  override def rows: Iterable[ReportRow] = {
    // Formats with the default locale's grouping, so 12345 shows as "12,345" in an English locale.
    val fmt = NumberFormat.getInstance

    // No row is produced for a zero quota
    def createRow(tenant: String, product: String, unit: String, units: Int): Option[ReportRow] =
      if (units == 0) None
      else Some(if (shouldAddAnonymizedCustomerName) {
        ReportRow(List(handleCustomerName(tenant), obfuscateCustomerName(tenant), product, unit, fmt.format(units)))
      } else {
        ReportRow(List(handleCustomerName(tenant), product, unit, fmt.format(units)))
      })

    for {
      desktoneMonth <- daasQuotaMaxes(ro)
      // The tenant is optional; toList drops entries with no tenant, so they yield no rows.
      tenant <- desktoneMonth.tenant.toList
      row <- Seq(
        createRow(tenant, Headings.DaasVdiSku, Headings.DaasVdiDesc, desktoneMonth.desktopQuota),
        createRow(tenant, Headings.DaasRdshSku, Headings.DaasRdshDesc, desktoneMonth.sessionQuota))
      // Flattens the Options, so desktopQuota 10 with sessionQuota 0 yields only the VDI row.
      r <- row
    } yield r
  }
}

object HorizonDaasTenantsReport extends ReportDefinition {
  def title = "Horizon DaaS Tenants"

  def id = 26

  def apply(ro: ReportOptions) = new HorizonDaasTenantsReport(AbstractReport.reportOptionsAdjusted(ro))

  override def usesCustomers = false

  override def usesLicenseSets = false

  override def usesSingleMonthSelection = true

  override def containsCustomerName = true
}
