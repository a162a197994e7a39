/*
 * Sums each license edition's monthly maximum managed-VM counts for the report's start month. The
 * query joins month records to servers and their license names, and vcacRowsByEdition runs it,
 * groups the rows by license name, totals them and maps each name to an edition label.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.schema.UmSchema.{vcacLicenseNames, vcacMonths, vcacServers}
import com.vmware.cloud.usgmtr.schema.VcacServer
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.Query

/**
  * Queries for vcac entities
  */
trait VcacQueries extends QueryHelpers {

  case class ServerEditionMaxValue(server: VcacServer, editionKey: String, maxValue: Int)
  case class ValuesByEdition(edition: String, maxValue: Int)

  /**
   * Only the year and month of ro.startTime count, so any start time in March selects March rows.
   */
  def maxManagedVmsForMonth(ro: ReportOptions): Query[ServerEditionMaxValue] = {
    from(vcacMonths, vcacServers, vcacLicenseNames)((m, s, l) =>
      where(
        (m.vcacServerId     === s.id) and
        (m.year             === ro.startTime.getYear) and
        (m.month            === ro.startTime.getMonthOfYear) and
        (s.licenseNameId    === l.id)
      ) select(ServerEditionMaxValue(s, l.name, m.maxValue))
        orderBy(s.host)
    )
  }

  def vcacRowsByEdition(ro: ReportOptions): Seq[ValuesByEdition] = {
    // groupBy runs in memory and executes the query. Distinct license names that map to the same
    // label stay separate rows.
    val valuesByEditionKey = maxManagedVmsForMonth(ro).groupBy(_.editionKey)
    valuesByEditionKey.map { case (key, smv) =>
      ValuesByEdition(editionFromKey(key), smv.map(_.maxValue).sum)
    }.toSeq.sortBy(_.edition)
  }

  private def editionFromKey(editionKey: String): String = {
    val keyLc = editionKey.toLowerCase
    // "advanced" is tested first, so a name containing both words yields "Advanced". Matching
    // ignores case, so "vCAC ENTERPRISE" gives "Enterprise".
    if (keyLc.contains("advanced")) {
      "Advanced"
    } else if (keyLc.contains("enterprise")) {
      "Enterprise"
    } else {
      "No Edition Found"
    }
  }
}
