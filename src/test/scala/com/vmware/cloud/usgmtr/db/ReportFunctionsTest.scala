/*
 * Calls the report SQL functions directly and checks their rows and derived figures over March
 * 2015. Each test inserts its own vCenter Server, hosts, licences, VMs, clusters and history rows
 * through TestRows inside rolledBack, so nothing stays behind, and it filters results to its own
 * ids. vhl builds the billable-history call, query maps each ResultSet row, and double reads one
 * aggregate. The period is half-open: it runs from periodStart up to, but not including,
 * periodEnd.
 */
package com.vmware.cloud.usgmtr.db

import java.sql.{ResultSet, Timestamp}

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.db.TestRows._
import com.vmware.cloud.usgmtr.schema._

/**
 * The functions of functions.sql, called as report/defs calls them, over March 2015, with the
 * figures the reports compute from them (the reports themselves: report.ReportFiguresTest).
 */
class ReportFunctionsTest {
  private val periodStart = "2015-03-01 00:00:00.0"
  private val periodEnd = "2015-04-01 00:00:00.0"
  /**
   * 31 × 86,400 = 2,678,400; dividing summed seconds by it gives an average over March.
   */
  private val secondsInPeriod = 31 * 24 * 3600

  /**
   * licenseIds and cap go verbatim into the SQL, so callers pass "null" or an int[] literal; the
   * alias vhl lets queries name the function's columns.
   */
  private def vhl(licenseIds: String = "null", cap: String = "24576") =
    s"billable_vm_history('$periodStart', '$periodEnd', $licenseIds, $cap) vhl"

  private def query[A](sql: String)(row: ResultSet => A): List[A] = RawSql.executeQuery(sql, row).toList

  /**
   * head throws when there are no rows; an aggregate always gives one, so pass only such queries.
   */
  private def double(sql: String) = query(sql)(_.getDouble(1)).head

  @Test def monthlyUsageUnitsBillTheStretchesWithinThePeriodAndUntilNow(): Unit = rolledBack {
    val vc = TestRows.vc()
    val host = TestRows.host(vc)
    hostHistory(host, license("VMware vSphere 6 Enterprise Plus for vCloud Service Provider"), ts("2015-01-01 00:00:00"))
    // These histories sit against the period's edges. One starts before March and ends inside it,
    // one starts inside and ends after, one starts exactly at the end, one ends exactly at the
    // start, and one is open from the current month. Only the first two are billed.
    val Seq(crossesStart, crossesEnd, startsAtEnd, endsAtStart, current) = (1 to 5).map(_ => vm(vc))
    vmHistory(crossesStart, host, ts("2015-02-15 00:00:00"), ts("2015-03-11 00:00:00"), memMb = 8192, nsx = 1)
    vmHistory(crossesEnd, host, ts("2015-03-31 22:00:00"), ts("2015-04-02 00:00:00"))
    vmHistory(startsAtEnd, host, ts("2015-04-01 00:00:00"))
    vmHistory(endsAtStart, host, ts("2015-01-01 00:00:00"), ts("2015-03-01 00:00:00"))
    val thisMonth = TimeUtil.toTs(TimeUtil.beginningOfThisMonth)
    vmHistory(current, host, thisMonth)

    val mine = s"""from ${vhl()} where "vcId" = ${vc.id}"""
    // Intervals are clipped to the period: 240 hours for crossesStart and 2 for crossesEnd. That
    // gives 8192 × 240 + 4096 × 2 = 1,974,272 MB-hours, since both memory sizes are under the
    // default cap.
    assertEquals(List((crossesStart.id, ts("2015-03-01 00:00:00"), ts("2015-03-11 00:00:00")),
                      (crossesEnd.id, ts("2015-03-31 22:00:00"), ts("2015-04-01 00:00:00"))),
      query(s"""select "vmId", "intervalStart", "intervalEnd" $mine order by "intervalStart"""")(
        r => (r.getInt(1), r.getTimestamp(2), r.getTimestamp(3))))
    // bundles: MB-hours of vRAM; NSX: VMs on average (seconds over the period's seconds)
    assertEquals(8192.0 * 240 + 4096 * 2, double(s"""select sum("billedVramMbh") $mine"""), 1e-6)
    // Only crossesStart has NSX, for 10 days: 864,000 / 2,678,400 = 10/31.
    assertEquals(10.0 / 31, double(s"""select sum("intervalSeconds") $mine and "nsx" = 1""") / secondsInPeriod, 1e-9)

    // an open history in the running month is billed until now
    val nextMonth = TimeUtil.toTs(TimeUtil.beginningOfNextMonth)
    // PostgreSQL's localtimestamp is the start of the current transaction, and rolledBack's
    // connection ignores commits, so both queries see one instant and the open interval's end can
    // be compared exactly.
    assertEquals(query("select localtimestamp")(_.getTimestamp(1)),
      query(s"""select "intervalEnd" from billable_vm_history('$thisMonth', '$nextMonth', null, 24576)
                where "vmId" = ${current.id}""")(_.getTimestamp(1)))
  }

  @Test def billedVramIsTheMemoryCappedPerVmWhileConnectedAndPoweredOn(): Unit = rolledBack {
    val vc = TestRows.vc()
    val host = TestRows.host(vc)
    hostHistory(host, license("VMware vSphere 6 Enterprise Plus for vCloud Service Provider"), ts("2015-01-01 00:00:00"))
    val (on, off) = (vm(vc), vm(vc))
    for ((v, power) <- Seq(on -> PowerState.On, off -> PowerState.Off))
      vmHistory(v, host, ts("2015-03-02 00:00:00"), ts("2015-03-02 10:00:00"), memMb = 32768, power = power)

    def billed(cap: String) = query(
      s"""select "vmId", "billingMem", capped(vhl."billingMem", $cap), "billedVramMbh" from ${vhl(cap = cap)}
          where "vcId" = ${vc.id} order by "vmId"""")(r => (r.getInt(1), r.getLong(2), r.getLong(3), r.getDouble(4)))
    // With the 24576 MB cap, the powered-on VM bills 24576 × 10 hours = 245,760 MB-hours; the
    // powered-off one bills nothing, though its memory is still reported.
    assertEquals(List((on.id, 32768L, 24576L, 245760.0), (off.id, 32768L, 24576L, 0.0)), billed("24576"))
    // With a null cap the full 32768 MB counts: 327,680 MB-hours.
    assertEquals(List((on.id, 32768L, 32768L, 327680.0), (off.id, 32768L, 32768L, 0.0)), billed("null"))
  }

  @Test def vmsByProductServerCountTheVmsOnBillableLicencesOfTheSelection(): Unit = rolledBack {
    val vcd = UmSchema.vcdServers.insert(new VcdServer().copy(host = "vcd-" + System.nanoTime))
    val vc = TestRows.vc(vcdServerId = vcd.id)
    val vcpp = license("VMware vSphere 6 Enterprise Plus for vCloud Service Provider")
    val evaluation = license("Evaluation Mode(as vSphere Enterprise Plus)")
    val perpetual = license("VMware vSphere 6 Enterprise Plus", LicenseCategory.perpetualId)
    val Seq(onVcpp, onEvaluation, onPerpetual, recategorised) = (1 to 4).map(_ => TestRows.host(vc))
    hostHistory(onVcpp, vcpp, ts("2015-01-01 00:00:00"))
    hostHistory(onEvaluation, evaluation, ts("2015-01-01 00:00:00"))
    hostHistory(onPerpetual, perpetual, ts("2015-01-01 00:00:00"))
    hostHistory(recategorised, vcpp, ts("2015-01-01 00:00:00"), ts("2015-03-10 00:00:00"), Some(LicenseCategory.demoId))
    hostHistory(recategorised, vcpp, ts("2015-03-10 00:00:00"))
    vmHistory(vm(vc), onVcpp, ts("2015-03-01 00:00:00"))
    vmHistory(vm(vc, reportExclusionReason = Some(1)), onVcpp, ts("2015-03-01 00:00:00"))
    vmHistory(vm(vc), onEvaluation, ts("2015-03-01 00:00:00"))
    vmHistory(vm(vc), onPerpetual, ts("2015-03-01 00:00:00"))
    vmHistory(vm(vc), recategorised, ts("2015-03-01 00:00:00"), ts("2015-03-05 00:00:00")) // while Demo

    // as VcQueries and VcdQueries pass them: DateTime.toString, and the licences of the selected sets
    val (start, end) = (new DateTime(2015, 3, 1, 0, 0), new DateTime(2015, 4, 1, 0, 0))
    // Maps each row's first column, the vCenter or vCloud Director id, to its VM count; start and
    // end are Joda's ISO text.
    def counts(function: String, licenseIds: String) =
      query(s"select * from $function('$start', '$end', $licenseIds, 24576)")(r => r.getInt(1) -> r.getLong(2)).toMap
    // Without a licence filter, two VMs count: the ones on the VCPP and Evaluation licences. The
    // excluded VM, the perpetual one and the Demo-time one are left out.
    assertEquals(Some(2L), counts("vm_counts_by_vc", "null").get(vc.id))
    assertEquals(Some(1L), counts("vm_counts_by_vc", s"array[${vcpp.id}]::int[]").get(vc.id))
    // A filter that matches no billable VM leaves the vCenter out, rather than counting zero.
    assertEquals(None, counts("vm_counts_by_vc", s"array[${perpetual.id}]::int[]").get(vc.id))
    assertEquals(Map(vcd.id -> 2L), counts("vm_counts_by_vcd", "null").filterKeys(_ == vcd.id))

    // There is one row per licence and category seen on the vCenter's hosts in the period. The
    // recategorised host adds a Demo row for the VCPP licence, while its VCPP row appears once for
    // both hosts. The expected order is by licence name, then category.
    assertEquals(List((evaluation, "VCPP"), (perpetual, "Perpetual"), (vcpp, "Demo"), (vcpp, "VCPP")).map {
        case (l, category) => (l.name, l.code, category) },
      query(s"select * from hosts_license_summary(${vc.id}, '$start', '$end')")(
        r => (r.getString(1), r.getString(2), r.getString(3))))
  }

  @Test def vsanUsageIsAveragedPerClassOverThePeriod(): Unit = rolledBack {
    val vc = TestRows.vc()
    val Seq(std, adv, advAddon, unread) = (1 to 4).map(_ => cluster(vc))
    // std has 15.5 days at 2048 MB, then the stretched row's 15.5 days at 1024 MB, with its open
    // end clipped to the period end.
    vsanHistory(std, ts("2015-03-01 00:00:00"), ts("2015-03-16 12:00:00"), 2048)
    vsanHistory(std, ts("2015-03-16 12:00:00"), Open, 1024, stretched = true)
    vsanHistory(adv, ts("2015-02-01 00:00:00"), ts("2015-05-01 00:00:00"), 10240, deDup = true)
    vsanHistory(adv, ts("2015-05-01 00:00:00"), Open, 20480, deDup = true)
    vsanHistory(advAddon, ts("2015-03-01 00:00:00"), Open, 3072, erasureCoding = true, iopsLimit = true)
    vsanHistory(unread, ts("2015-03-01 00:00:00"), Open, -1)
    val mine = Set(std, adv, advAddon, unread).map(_.id)

    // GB on average over the period, per cluster, as VsanQueries sums it
    def usage(function: String) = query(
      s"""select u."clusterId" ci, sum(u."usedTotalMb"*u."intervalSeconds"/$secondsInPeriod/1024) s
          from $function('$periodStart', '$periodEnd') u group by ci""")(r => r.getInt(1) -> r.getDouble(2)).toMap.filterKeys(mine)
    // Standard counts only std's unstretched row: 2048 × (15.5 / 31) / 1024 = 1.0 GB.
    assertEquals(Map(std.id -> 1.0), usage("vsan_space_usage_std_license"))
    assertEquals(Map(adv.id -> 10.0), usage("vsan_space_usage_adv_license"))
    // The stretched row counts as standard with add-on: 1024 × (15.5 / 31) / 1024 = 0.5 GB.
    assertEquals(Map(std.id -> 0.5), usage("vsan_space_usage_std_with_addon"))
    // Erasure coding with an IOPS limit counts as advanced with add-on: 3072 / 1024 = 3.0 GB.
    assertEquals(Map(advAddon.id -> 3.0), usage("vsan_space_usage_adv_with_addon"))

    // Cluster History: the rows that overlap the period
    assertEquals(List(std.id -> 2048L, std.id -> 1024L, adv.id -> 10240L, advAddon.id -> 3072L),
      query(s"""select "clusterId", "usedTotalMb" from vsan_cluster_history('$periodStart', '$periodEnd') chl
                where "vcServerId" = ${vc.id} order by "clusterId", "startTime"""")(r => r.getInt(1) -> r.getLong(2)))
  }

  @Test def collectionsOfAMonthRunFromItsFirstInstantToTheNextMonths(): Unit = rolledBack {
    val starts = Seq("2014-12-31 23:59:59", "2015-01-01 00:00:00", "2015-01-31 23:59:59", "2015-02-01 00:00:00").map(ts)
    starts.foreach(s => UmSchema.collections.insert(Collection(0, s)))
    // January's collections run from its first instant up to, but not including, 1 February: that
    // is the second and third starts.
    assertEquals(starts.slice(1, 3), new Collections(new DateTime(2015, 1, 1, 0, 0)).collectionsWithMsgs.map(_.collection.start))
    assertTrue(Collection.years.containsSlice(Seq(2014, 2015)))

    // SRM months of a period, as SrmQueries selects them
    for ((y, m) <- Seq(2014 -> 12, 2015 -> 1, 2015 -> 2))
      UmSchema.protectedUuidMonths.insert(ProtectedUuidMonth("bios-" + System.nanoTime, s"$y-$m", y, m))
    val (start, end) = (new DateTime(2014, 12, 1, 0, 0), new DateTime(2015, 2, 1, 0, 0))
    // Comparing year-month values keeps December 2014 and January 2015, while February equals the
    // end and is excluded; text order puts 2014-12 before 2015-1.
    assertEquals(List("2014-12", "2015-1"), from(UmSchema.protectedUuidMonths)(m =>
      where(UmSchema.ym(m.year, m.month) >= UmSchema.ymVal(start) and UmSchema.ym(m.year, m.month) < UmSchema.ymVal(end))
      select(m.name) orderBy(m.name)).toList)
  }
}
