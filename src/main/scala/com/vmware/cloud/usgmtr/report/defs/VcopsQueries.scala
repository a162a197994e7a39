/*
 * Turns vROps VM collection records within a report window into average VM counts by license name,
 * by vROps server and by unmonitored vCenter. It also provides queries for the distinct VMs of
 * each license tier. For license-name counts, one of two raw SQL queries is chosen, depending on
 * whether vROps Enterprise is reported as a separate product and whether any Enterprise license
 * names exist. Each query gives per-VM collection counts, and each count is divided by the number
 * of distinct collection timestamps on its vROps server. The per-server and per-vCenter counts use
 * the same divisor, built by Squeryl queries, so the results are averages per collection rather
 * than raw row totals.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.commons.{Loggable, TimeUtil}
import com.vmware.cloud.usgmtr.model.VcopsLicenseNames
import com.vmware.cloud.usgmtr.report.ReportOptions
import com.vmware.cloud.usgmtr.schema.{Products, RawSql, UmSchema}
import org.joda.time.DateTime
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.Query

trait VcopsQueries extends AbstractReport with SeparateProducts with QueryHelpers
with AvgVram with Loggable {
  // ------------------------- vROps functions ---------------------------------
  private def groupedVlcsVropsEntStandalone(from:DateTime, to:DateTime):  Map[Int, Seq[Vlc]] = {

    // Counts collections per VM, license and vROps server in the half-open window [from, to),
    // keeping only licenses whose upper-cased name contains ENTERPRISE, ADVANCED or STANDARD; the
    // bounds are formatted by TimeUtil.toTs and embedded as SQL literals.
    val sqlVrops =
      s"""
         |Select
         |  "VcopsVmCollection"."vmId" as "g0",
         |  "VcopsVmCollection"."vcopsLicenseNameId" as "g1",
         |  "VcVcops"."vcopsServerId" as "g2",
         |  count("VcopsVmCollection"."id") as "c0"
         |From
         |"VcopsVmCollection"
         | inner join "Vm" on ("Vm"."id" = "VcopsVmCollection"."vmId")
         | inner join "VcVcops" on ("Vm"."vcServerId" = "VcVcops"."vcServerId")
         |Where
         |     (("VcopsVmCollection"."timestamp" >= '${TimeUtil.toTs(from)}' and "VcopsVmCollection"."timestamp" < '${TimeUtil.toTs(to)}')
         |     and
         |       ("VcopsVmCollection"."vcopsLicenseNameId"
         |          in (Select "VcopsLicenseName"."id" From "VcopsLicenseName"
         |            Where (((upper("VcopsLicenseName"."name") like '%ENTERPRISE%')
         |            or (upper("VcopsLicenseName"."name") like '%ADVANCED%'))
         |            or (upper("VcopsLicenseName"."name") like '%STANDARD%'))))
         | )
         |
         |Group By
         |  "VcopsVmCollection"."vmId",
         |  "VcopsVmCollection"."vcopsLicenseNameId",
         |   "VcVcops"."vcopsServerId";
       """.stripMargin

    // The server id and count come back as longs and are narrowed to Int; grouping by vmId yields
    // one entry per VM holding a row for each license and server pair it was seen under.
    RawSql.executeQuery(sqlVrops,
      r => {
        Vlc(
          vmId = r.getInt("g0"),
          licenseNameId = r.getInt("g1"),
          vropsId = r.getLong("g2").toInt,
          count = r.getLong("c0").toInt
        )
      }
    ).groupBy(_.vmId)
  }

  /**
   * Only invoked when vropsEnterpriseLicIds is non-empty, so the comma-joined id list placed in
   * the NOT IN clause has at least one entry.
   */
  private def groupedVlcsVropsEntNotStandalone(from: DateTime, to: DateTime, vropsEnterpriseLicIds : Set[Int]): Map[Int, Seq[Vlc]] = {
    val licenseIds = vropsEnterpriseLicIds.mkString(",")
    // Keeps collections whose license is not a vROps Enterprise one, or whose VM ran on a
    // vSphere-licensed host (the "subq" left join) at the time of the collection.
    val sqlVrops =
    // The count uses distinct collection ids because the left join can match one collection to
    // several subq rows whose host intervals overlap, which would otherwise count it more than
    // once.
    s"""
         |WITH subq AS ( select distinct
         |"VmHistory"."vmId",
         |"HostHistory"."time",
         |"HostHistory"."nextTime"
         |from "VmHistory" --- on ("VcopsVmCollection6"."vmId" = "VmHistory"."vmId")
         |inner join "HostHistory" on ("VmHistory"."hostId" = "HostHistory"."hostId")
         |inner join "License" on ("HostHistory"."licenseId" = "License"."id")
         |WHERE
         |"License"."name" like any(array['%vCloud Service Provider Standard%', '%vSphere 5 for vCloud Service Provider%', '%vSphere%Enterprise','%vSphere%Standard']::varchar[])
         |)
         |Select
         |  "VcopsVmCollection"."vmId" as "g0",
         |  "VcopsVmCollection"."vcopsLicenseNameId" as "g1",
         |  "VcVcops"."vcopsServerId" as "g2",
         |  count(distinct "VcopsVmCollection"."id") as "c0"
         |From
         |"VcopsVmCollection"
         |inner join "Vm" on ("Vm"."id" = "VcopsVmCollection"."vmId")
         |inner join "VcVcops" on ("Vm"."vcServerId" = "VcVcops"."vcServerId")
         |left join subq on  ("VcopsVmCollection"."vmId" = subq."vmId"
         |                    and "VcopsVmCollection"."timestamp" >= subq."time" and "VcopsVmCollection"."timestamp" < subq."nextTime")
         |Where
         |  ("VcopsVmCollection"."timestamp" >= '${TimeUtil.toTs(from)}' and "VcopsVmCollection"."timestamp" < '${TimeUtil.toTs(to)}'
         |   and
         |      (
         |       ("VcopsVmCollection"."vcopsLicenseNameId" not in ($licenseIds))
         |       or
         |       (subq."vmId" is not NULL
         |       )
         |    )
         |)
         |
         |Group By
         |  "VcopsVmCollection"."vmId",
         |  "VcopsVmCollection"."vcopsLicenseNameId",
         |   "VcVcops"."vcopsServerId";
      """.stripMargin

    RawSql.executeQuery(sqlVrops,
      r => {
        Vlc(
          vmId = r.getInt("g0"),
          licenseNameId = r.getInt("g1"),
          vropsId = r.getLong("g2").toInt,
          count = r.getLong("c0").toInt
        )
      }
    ).groupBy(_.vmId)
  }

  /**
   * Produces, for each vROps license name, the sum over VMs of the fraction of their server's
   * collections in which each VM appeared, sorted by name.
   */
  def vmCountsByVcopsLicenseName(ro: ReportOptions): Iterable[LicenseNameCount] = {
    logDebug("Start vmCountsByVcopsLicenseName in VcopsQueries")
    // The default of 0 lets the first increment for a license id be added without a prior lookup.
    var accumulator: Map[Int, Double] = Map.empty[Int, Double].withDefaultValue(0)

    // number of distinct collections per vROps server in the time period
    val numCollectionsMap = join(UmSchema.vcopsVmCollections, UmSchema.vms, UmSchema.vcVcops)((vvc, vm, vcvrops) =>
      where(betweenCoRo(vvc.timestamp, ro))
        groupBy vcvrops.vcopsServerId
        compute countDistinct (vvc.timestamp)
        on(
          vm.id === vvc.vmId,
          vm.vcServerId === vcvrops.vcServerId
        )
    ).map(g => g.key -> g.measures.toInt).toMap

    // if we don't have any vROps Enterprise licenses, assume we're in standalone
    val vropsEnterpriseLicIds: Set[Int] = from(UmSchema.vcopsLicenseNames)(s =>
      where(upper(s.name) like "%ENTERPRISE%")
        select (s.id)).toSet

    // Exactly one of the two conditions below holds, so this empty map is always replaced before
    // use.
    var groupedVlcs: Map[Int, Seq[Vlc]] = Map.empty

    // Standalone query runs when Enterprise is a separate product, or when it is not but no
    // Enterprise license names exist; e.g. separate product absent and ids {4} falls through to
    // the second branch instead.
    if (separateProductIds.contains(Products.VropsEnterprise.id.toInt)
      || !separateProductIds.contains(Products.VropsEnterprise.id.toInt) && vropsEnterpriseLicIds.isEmpty) {
      groupedVlcs = groupedVlcsVropsEntStandalone(from = ro.startTime, to = ro.endTime)

    }
    if (!separateProductIds.contains(Products.VropsEnterprise.id.toInt)
      && vropsEnterpriseLicIds.nonEmpty) {
      groupedVlcs = groupedVlcsVropsEntNotStandalone(from = ro.startTime, to = ro.endTime, vropsEnterpriseLicIds = vropsEnterpriseLicIds)

    }

    groupedVlcs.foreach { tuple: (Int, Seq[Vlc]) =>
      val vlcsForVm: Seq[Vlc] = tuple._2
      logDebug(vlcsForVm)
      vlcsForVm.foreach { (vlc: Vlc) =>
        // Because Vlc.count is a Double this divides in floating point: a VM seen in 6 collections
        // on a server with 12 distinct timestamps adds 0.5. A server missing from the map divides
        // by 1.
        val increment = vlc.count / numCollectionsMap.getOrElse(vlc.vropsId, 1)
        logDebug(s"$increment = ${vlc.count} / $numCollectionsMap.getOrElse(vlc.vropsId,1)")

        val newSum = accumulator(vlc.licenseNameId) + increment
        accumulator = accumulator + (vlc.licenseNameId -> newSum)
      }
    }
    logDebug("Done with groupedVlcs queries in vmCountsByVcopsLicenseName.")
    logDebug(accumulator)
    // License ids are turned into names through VcopsLicenseNames.nameForId before sorting.
    accumulator.map {
      case (lnId, count) =>
        LicenseNameCount(licenseName = VcopsLicenseNames.nameForId(lnId),
          count = count)
    }.toSeq.sortBy(_.licenseName)

  }

  /**
   * Returns per vROps server the number of collection rows divided by its distinct collection
   * timestamps. Both sides are Int, so the division truncates: 25 rows over 12 timestamps gives 2.
   */
  def vmCountsByVcopsServerId(ro: ReportOptions): Map[Int, Long] = {
    // number of distinct collections per vROps server in the time period
    val numCollectionsMap = join(UmSchema.vcopsVmCollections, UmSchema.vms, UmSchema.vcVcops)((vvc, vm, vcvrops) =>
      where(betweenCoRo(vvc.timestamp, ro))
        groupBy vcvrops.vcopsServerId
        compute countDistinct(vvc.timestamp)
        on(vm.id === vvc.vmId,
          vm.vcServerId === vcvrops.vcServerId)
    ).map(g => g.key -> g.measures.toInt).toMap
    // count(vmId) counts collection rows, not distinct VMs, which is why dividing by the timestamp
    // count gives an average per collection.
    join(UmSchema.vms, UmSchema.vcopsVmCollections, UmSchema.vcVcops)((vm, vcopsVmCollection, vcVcops) =>
      where(betweenCoRo(vcopsVmCollection.timestamp, ro))
        groupBy vcVcops.vcopsServerId
        compute count(vcopsVmCollection.vmId)
        on(vm.id === vcopsVmCollection.vmId,
          vm.vcServerId === vcVcops.vcServerId)
    ).map(
        g => g.key.toInt -> (g.measures.toInt / numCollectionsMap.getOrElse(g.key.toInt, 1)).toLong
      ).toMap
  }

  /**
   * Averages the VM counts reported for unmonitored vCenters, grouped by server, vCenter uuid,
   * host, version and license name, over the server's distinct snapshot timestamps.
   */
  def vmCountsByUnMonitoredVcServerId(ro: ReportOptions): List[VropsVcCount] = {
    // number of distinct collections per vROps server in the time period
    val numCollectionsMap =
      from(UmSchema.unManagedVcVrops) (
        vvc =>
          where(
            betweenCoRo(vvc.timestamp, ro))
            groupBy vvc.vropsServerId
            compute countDistinct (vvc.timestamp)
      ).map(
        g => g.key -> g.measures.toInt
      ).toMap

    // Summed vmCount per group; e.g. three snapshots reporting 100 VMs each sum to 300 and,
    // divided by 3 below, yield 100.0.
    val middle = join(UmSchema.unManagedVcVrops, UmSchema.vcopsServers, UmSchema.vcopsLicenseNames) { (unMonitoredVc, vrops, license) =>
      where(betweenCoRo(unMonitoredVc.timestamp, ro))
        .groupBy(
          unMonitoredVc.vropsServerId,
          unMonitoredVc.vcUuid,
          vrops.host,
          vrops.version,
          license.name)
        .compute(
          sum(unMonitoredVc.vmCount)
        ).on(
          vrops.id === unMonitoredVc.vropsServerId,
          vrops.licenseNameId === license.id)
    }

    // Key positions follow the groupBy order: 1 server id, 2 vCenter uuid, 3 host, 4 version, 5
    // license name; the division is in Double.
    middle.map(
      g => VropsVcCount(vcuuId = g.key._2,
        vropsId = g.key._1.toInt,
        vropsHost = g.key._3,
        vropsLicense = g.key._5,
        vropsVersion = g.key._4,
        count = g.measures.get.toDouble / numCollectionsMap.getOrElse(g.key._1, 1)
      )
    ).toList.sortBy(_.vropsHost)

  }

  /**
   * Distinct ids of VMs collected in the window under a license whose upper-cased name contains
   * STANDARD. The Squeryl Query runs only when iterated.
   */
  def vropsStdVmIds(ro: ReportOptions): Query[Int] = {
    join(UmSchema.vms, UmSchema.vcopsVmCollections, UmSchema.vcopsLicenseNames)((vm, vcopsVmCollection, vcopsln) =>
      where((betweenCoRo(vcopsVmCollection.timestamp, ro) and (upper(vcopsln.name) like "%STANDARD%")))
        select vm.id
        on(vm.id === vcopsVmCollection.vmId,
        vcopsVmCollection.vcopsLicenseNameId === vcopsln.id)
    ).distinct
  }

  /**
   * Same as the Standard query but matching ADVANCED; a VM seen under several licenses appears in
   * each matching query.
   */
  def vropsAdvVmIds(ro: ReportOptions): Query[Int] = {
    join(UmSchema.vms, UmSchema.vcopsVmCollections, UmSchema.vcopsLicenseNames)((vm, vcopsVmCollection, vcopsln) =>
      where((betweenCoRo(vcopsVmCollection.timestamp, ro) and (upper(vcopsln.name) like "%ADVANCED%")))
        select vm.id
        on(vm.id === vcopsVmCollection.vmId,
        vcopsVmCollection.vcopsLicenseNameId === vcopsln.id)
    ).distinct
  }

  /**
   * Same pattern matching ENTERPRISE, the same test used to find the Enterprise license ids above.
   */
  def vropsEntVmIds(ro: ReportOptions): Query[Int] = {
    join(UmSchema.vms, UmSchema.vcopsVmCollections, UmSchema.vcopsLicenseNames)((vm, vcopsVmCollection, vcopsln) =>
      where((betweenCoRo(vcopsVmCollection.timestamp, ro) and (upper(vcopsln.name) like "%ENTERPRISE%")))
        select vm.id
        on(vm.id === vcopsVmCollection.vmId,
        vcopsVmCollection.vcopsLicenseNameId === vcopsln.id)
    ).distinct
  }

  /**
   * One row of the unmonitored vCenter report; count is the per-snapshot average, so it may be
   * fractional.
   */
  case class VropsVcCount(vropsId: Int,
                          vropsHost: String,
                          vropsVersion: String,
                          vropsLicense: String,
                          vcuuId: String,
                          count: Double)

  /**
   * count is a sum of per-VM fractions, so it need not be a whole number.
   */
  case class LicenseNameCount(licenseName: String, count: Double)

  /**
   * count is held as a Double although filled from an integer, so the division in
   * vmCountsByVcopsLicenseName keeps fractions.
   */
  case class Vlc(vmId: Int, licenseNameId: Int, vropsId: Int, count: Double)

}
