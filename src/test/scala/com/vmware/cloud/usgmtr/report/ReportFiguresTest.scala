/*
 * Runs single report definitions through Reporting.createSimpleReport with unformatted figures and
 * compares their rows, as strings, with values worked out from the rows each test inserts. The
 * rows helper builds the ReportOptions from a start, an end some months later and an optional
 * change to the options, then checks that there is exactly one report element headed with the
 * definition's title. licensedHost, bundle, customer and daas insert the fixture rows the reports
 * read. Every test body runs inside rolledBack, and tests that put licences into VcCache reset
 * them to empty in a finally.
 */
package com.vmware.cloud.usgmtr.report

import java.sql.Timestamp

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.collect.AnyLicense
import com.vmware.cloud.usgmtr.commons.{ServerType, TimeUtil}
import com.vmware.cloud.usgmtr.db.TestRows
import com.vmware.cloud.usgmtr.db.TestRows._
import com.vmware.cloud.usgmtr.model.VcCache
import com.vmware.cloud.usgmtr.report.defs._
import com.vmware.cloud.usgmtr.schema._

/**
 * Each report as the Reports page runs it (Reporting, the definition from ReportDefinitions,
 * unformatted figures as Exporter writes them), over rows inserted into the test database
 * (UM_DB_URL) and rolled back; mostly March 2015, which no other test fills.
 */
class ReportFiguresTest {
  private val march = new DateTime(2015, 3, 1, 0, 0)
  private val EntPlus = "VMware vSphere 6 Enterprise Plus for vCloud Service Provider"

  /**
   * Looks a definition up by its API report id, the number the tests pass.
   */
  private def report(id: Int) = ReportDefinitions.apiReportIdsToReports(id)

  private def rows(rd: ReportDefinition, start: DateTime = march, months: Int = 1,
                   options: ReportOptions => ReportOptions = identity): Seq[Seq[String]] = {
    // The Seq(element) pattern throws a MatchError if the report yields anything but one element.
    val Seq(element) = Reporting.createSimpleReport(options(ReportOptions(rd, startTime = start,
      endTime = start.plusMonths(months), formatted = false))).reportElements
    assertEquals(rd.title, element.heading)
    // Null rows are dropped and each cell becomes its String.valueOf text, so numbers compare in
    // printed form, such as 24.0.
    element.rows.filter(_ != null).map(_.columns.map(String.valueOf).toSeq).toSeq
  }

  /** A host of vc on the licence from the start of 2015 (a VCPP licence unless another category is given). */
  private def licensedHost(vc: VcServer, name: String = EntPlus, categoryId: Int = LicenseCategory.vsppId) = {
    // Returns the host together with its history row, which holds the licence id that the tests
    // use for licence keys and licence sets.
    val h = TestRows.host(vc)
    (h, hostHistory(h, license(name, categoryId), ts("2015-01-01 00:00:00")))
  }

  /**
   * Inserts the bundle row, then one ProductInBundle row per product id given.
   */
  private def bundle(id: Int, name: String, points: Int, batch: Int, productIds: Int*): Unit = {
    UmSchema.bundles.insert(Bundle(id, name, points, batch))
    productIds.foreach(p => UmSchema.productInBundles.insert(ProductInBundle(id, p)))
  }

  private def customer(vc: VcServer) = {
    // Each call inserts its own provider, plus a customer whose name is made distinct with
    // nanoTime, plus a VM rule on vc that the tests pass on when they map VMs and clusters.
    val c = UmSchema.customers.insert(Customer(0, UmSchema.providers.insert(Provider.empty).id, "Acme " + System.nanoTime))
    (c, UmSchema.customerVmRules.insert(CustomerVmRule(c.id, Some(vc.id), RuleObjectType.Vm, RuleValueType.MoId, Some("x"), RuleCreator.Web)))
  }

  /**
   * Each tuple is a month of 2015, a tenant (None for a row with no tenant), desktops and
   * sessions. All of them go on one newly inserted server.
   */
  private def daas(months: (Int, Option[String], Int, Int)*): Unit = {
    val server = UmSchema.desktoneServers.insert(DesktoneServer(0, true, "daas-" + System.nanoTime, "u", "p", 0, ts("2015-01-01 00:00:00")))
    for ((month, tenant, desktops, sessions) <- months)
      UmSchema.desktoneMonths.insert(DesktoneMonth(0, server.id, 2015, month, tenant, desktops, sessions))
  }

  @Test def monthlyUsageUnitsReportTheMonthsUnitsOfEachProduct(): Unit = rolledBack {
    val vc = TestRows.vc()
    val (host, _) = licensedHost(vc)
    vmHistory(vm(vc), host, ts("2015-03-01 00:00:00"), memMb = 32768) // billed capped at 24 GB
    bundle(911, "Old", 5, 1, Products.VsphereEnterprisePlus.id)
    // Protected VMs: one in February, two in March and one in April; only March's two count, which
    // gives 2.0.
    for ((m, n) <- Seq(2 -> 1, 3 -> 2, 4 -> 1); i <- 1 to n)
      UmSchema.protectedUuidMonths.insert(ProtectedUuidMonth(s"bios-$m-$i-${System.nanoTime}", "vm", 2015, m))
    // DaaS desktops are 7 in March and 9 in April, and the March report shows 7.0.
    daas((3, None, 7, 0), (4, None, 9, 0))
    // The vSAN history covers 15.5 of March's 31 days, exactly half the month.
    vsanHistory(cluster(vc), ts("2015-03-01 00:00:00"), ts("2015-03-16 12:00:00"), 2048)
    UmSchema.vcavVmReplications.insert(VcavVmReplication("vm-1", "vm", "site-1", "site-2", "C2C", false, 2015, 3))

    // a single-month report: an end chosen later is moved to one month after the start
    assertEquals(Seq(
      Seq("Site Recovery Manager", "", "", "", "Protected VMs", "2.0"),
      Seq("vCloud Availability Cloud-to-Cloud Protections", "", "", "", "Protected VMs", "1.0"),
      Seq(Headings.DaasVdiSku, "", "", "", Headings.DaasVdiDesc, "7.0"),
      Seq(Headings.VsanSpaceUsageStd, "", "", "", Headings.AvgBilledVsanGb, "1.0"),
      Seq("OLD - VMware vCloud Service Provider Bundle - Old", "", "", "", Headings.AvgBilledRamGb, "24.0")),
      rows(report(5), months = 3))
  }

  /**
   * Two bundles hold the same product, Old in batch 1 and New in batch 2. The VM's default 4096 MB
   * shows as 4.0 GB, under Old in December 2017 and under New in January 2018.
   */
  @Test def monthlyUsageUnitsBillTheNewBundlesFromTheirFirstMonth(): Unit = rolledBack {
    val vc = TestRows.vc()
    val (host, _) = licensedHost(vc)
    vmHistory(vm(vc), host, ts("2017-12-01 00:00:00"), ts("2018-02-01 00:00:00"))
    bundle(911, "Old", 5, 1, Products.VsphereEnterprisePlus.id)
    bundle(921, "New", 5, 2, Products.VsphereEnterprisePlus.id)
    def bundleRows(start: DateTime) = rows(report(5), start).map(r => r.head -> r.last)
    assertEquals(Seq("OLD - VMware vCloud Service Provider Bundle - Old" -> "4.0"), bundleRows(new DateTime(2017, 12, 1, 0, 0)))
    assertEquals(Seq("VMware vCloud SP New" -> "4.0"), bundleRows(new DateTime(2018, 1, 1, 0, 0)))
  }

  @Test def vsanByVcenterReportsEachClustersAverageWithItsLicence(): Unit = rolledBack {
    val vc = TestRows.vc()
    val (std, adv) = (cluster(vc), cluster(vc))
    vsanHistory(std, ts("2015-03-01 00:00:00"), ts("2015-03-16 12:00:00"), 2048)
    // The second cluster is open from February with 10240 and deduplication on, so all of March
    // counts and it shows 10. The first cluster covers half the month with 2048 and shows 1.
    vsanHistory(adv, ts("2015-02-01 00:00:00"), Open, 10240, deDup = true)
    VcCache.setLicenses(vc.id, Seq(AnyLicense(vc.id, "VMware VSAN", "6.6", "domain-c1", std.clusName, "vSAN Standard", "VSAN-KEY")))
    // Only the first cluster has a licence in VcCache, so it shows version 6.6 and its key; the
    // other shows the placeholder version and key.
    try assertEquals(Seq(
      Seq(Headings.VsanSpaceUsageStd, vc.host, "6.6", "VSAN-KEY", "1"),
      Seq(Headings.VsanSpaceUsageAdv, vc.host, "......", "xxxxx-xxxxx-xxxxx-xxxxx-xxxxx", "10")),
      rows(report(31)))
    finally VcCache.setLicenses(vc.id, Nil)
  }

  @Test def vmsByProductServerCountTheBillableVmsOfEachServer(): Unit = rolledBack {
    val vcd = UmSchema.vcdServers.insert(new VcdServer().copy(host = "vcd-" + System.nanoTime, version = "9.1", serialNumber = "SERIAL"))
    val vc = TestRows.vc(vcdServerId = vcd.id)
    val (vcpp, vcppHistory) = licensedHost(vc, "A " + EntPlus)
    val (demo, demoHistory) = licensedHost(vc, "B " + EntPlus, LicenseCategory.demoId)
    // The VCPP host carries two VMs and the demo host one. Both server rows count 2, so the demo
    // VM is not counted, though its licence key is still listed, marked Demo.
    for (h <- Seq(vcpp, vcpp, demo)) vmHistory(vm(vc), h, ts("2015-03-01 00:00:00"))
    VcCache.setLicenses(vc.id, Seq(AnyLicense(vc.id, "VMware VirtualCenter Server", "6.5", vc.instanceUuid, vc.host, "vCenter Server 6 Standard", "VC-KEY")))
    def key(hh: HostHistory) = UmSchema.licenses.lookup(hh.licenseId).get.code
    val blank = Seq.fill(6)("")
    try assertEquals(Seq(
      Seq("vCenter Server", vc.host, "6.5", "VC-KEY(VC)", "2", ""),
      Seq("", "", "", key(vcppHistory) + "(ESX, VCPP)", "", ""),
      Seq("", "", "", key(demoHistory) + "(ESX, Demo)", "", ""),
      Seq("Total", "", "", "", "2", ""), blank,
      Seq("vCloud Director", vcd.host, "9.1", "SERIAL", "2", ""),
      Seq("Total", "", "", "", "2", ""), blank),
      rows(report(19)))
    finally VcCache.setLicenses(vc.id, Nil)
  }

  @Test def vcdSummaryGivesEachVdcsDaysAndVappAndVmFigures(): Unit = rolledBack {
    val vcd = UmSchema.vcdServers.insert(new VcdServer().copy(host = "vcd-" + System.nanoTime))
    for ((time, vApps, vms) <- Seq(("2015-03-02 01:00:00", 2, 4), ("2015-03-02 02:00:00", 2, 4), ("2015-03-03 01:00:00", 3, 7),
                                   ("2015-04-01 00:00:00", 9, 9)))
      UmSchema.vcdVdcInfos.insert(VcdVdcInfo(0, vcd.id, ts(time), "org", "org-id", "vdc", "vdc-id", vApps, vms))
    // March has three samples: vApps 2, 2 and 3, giving an average of 7/3 = 2.3333333; VMs 4, 4
    // and 7, giving 15/3 = 5.0. The April 1 sample falls outside the month.
    assertEquals(Seq(Seq(vcd.host, "org", "org-id", "vdc", "vdc-id", "2", "2", "2.3333333", "3", "4", "5.0", "7")),
      rows(report(23)))
  }

  @Test def productConfigIssuesListTheMonthsCollectionMessagesAndTheCurrentIssues(): Unit = rolledBack {
    for (time <- Seq("2015-03-04 01:00:05", "2015-04-01 00:00:00")) {
      val c = UmSchema.collections.insert(Collection(0, ts(time)))
      UmSchema.collectionMsgs.insert(CollectionMsg(0, c.id, Some(ts(time)), Some(ServerType.vcServers.id), Some("vc-1"), "login failed"))
    }
    // Only the March message appears; the one stamped at the start of April belongs to the next
    // month.
    assertEquals(Seq(Seq("vCenter Server", "vc-1", "login failed", "2015-03-04 01:00:05.0")), rows(report(22)))

    // a month that is not over shows the servers that fail now
    val down = UmSchema.vcdServers.insert(new VcdServer().copy(host = "vcd-" + System.nanoTime, active = false))
    assertTrue(rows(report(22), TimeUtil.beginningOfThisMonth).contains(
      Seq("vCloud Director", down.host, Headings.VcdNotReachable, "From " + down.changed)))
  }

  @Test def customerMonthlyUsageGivesEachCustomersUnitsAndTheDrOrganisations(): Unit = rolledBack {
    val vc = TestRows.vc()
    val (host, _) = licensedHost(vc)
    bundle(921, "New", 5, 2, Products.VsphereEnterprisePlus.id)
    val (acme, rule) = customer(vc)
    UmSchema.customerLocations.insert(CustomerLocation(0, acme.id, "DE", "10115"))
    val Seq(mapped, unmapped) = Seq(vm(vc), vm(vc))
    // Both VMs get 8192 MB, but only the mapped one is Acme's, so the customer's bundle row shows
    // 8.0, not 16.0.
    Seq(mapped, unmapped).foreach(v => vmHistory(v, host, ts("2015-03-01 00:00:00"), memMb = 8192))
    UmSchema.customerVms.insert(CustomerVm(acme.id, mapped.id, rule.id, ts("2015-01-01 00:00:00")))
    UmSchema.protectedUuidMonths.insert(ProtectedUuidMonth(mapped.biosUuid, "vm", 2015, 3))
    val c = cluster(vc)
    vsanHistory(c, ts("2015-03-01 00:00:00"), ts("2015-03-16 12:00:00"), 2048)
    UmSchema.customerClusters.insert(CustomerCluster(acme.id, c.id, rule.id, ts("2015-01-01 00:00:00")))
    val vcd = UmSchema.vcdServers.insert(new VcdServer().copy(host = "vcd-" + System.nanoTime))
    // The organisation's two March samples, 3 and 5, give 5.0 in the report.
    for ((time, n) <- Seq("2015-03-10 00:00:00" -> 3, "2015-03-20 00:00:00" -> 5))
      UmSchema.vcdDr.insert(VcdDR(0, vcd.id, "org1", "o-1", ts(time), n))

    assertEquals(Seq(
      Seq(acme.name, "DE", "10115", "Site Recovery Manager", "Protected VMs", "1.0"),
      Seq(acme.name, "DE", "10115", Headings.VsanSpaceUsageStd, Headings.AvgBilledVsanGb, "1.0"),
      Seq(acme.name, "DE", "10115", "VMware vCloud SP New", Headings.AvgBilledRamGb, "8.0"),
      Seq("org1 (o-1)", "", "", Headings.vCAVName, "Protected VMs", "5.0")),
      rows(report(24)))
  }

  @Test def customerMonthlyUsageKeepsDrOrganisationsThatShareAName(): Unit = rolledBack {
    val vcd = UmSchema.vcdServers.insert(new VcdServer().copy(host = "vcd-" + System.nanoTime))
    for ((orgId, n) <- Seq("o-7" -> 3, "o-8" -> 4))
      UmSchema.vcdDr.insert(VcdDR(0, vcd.id, "shared", orgId, ts("2015-03-10 00:00:00"), n))
    // The two organisations share a name but differ in id. Each keeps its own row, labelled with
    // name and id.
    assertEquals(Set(Seq("shared (o-7)", "", "", Headings.vCAVName, "Protected VMs", "3.0"),
      Seq("shared (o-8)", "", "", Headings.vCAVName, "Protected VMs", "4.0")),
      rows(report(24)).filter(_.head.startsWith("shared")).toSet)
  }

  @Test def horizonDaasTenantsGiveEachTenantsQuotas(): Unit = rolledBack {
    // t1 yields an RDSH row with 3 sessions and a VDI row with 5 desktops. t2, with 0 desktops,
    // yields only RDSH 4. The row with no tenant and April's t3 give none.
    daas((3, Some("t1"), 5, 3), (3, Some("t2"), 0, 4), (3, None, 5, 7), (4, Some("t3"), 1, 1))
    assertEquals(Seq(
      Seq("t1", Headings.DaasRdshSku, Headings.DaasRdshDesc, "3"),
      Seq("t1", Headings.DaasVdiSku, Headings.DaasVdiDesc, "5"),
      Seq("t2", Headings.DaasRdshSku, Headings.DaasRdshDesc, "4")),
      rows(report(26)).sortBy(_.mkString))
  }

  @Test def vmHistorySplitsAtTheCustomersMappingAndKeepsToTheSelectedLicences(): Unit = rolledBack {
    val vc = TestRows.vc()
    val (selected, selectedHistory) = licensedHost(vc)
    val (other, _) = licensedHost(vc)
    val (acme, rule) = customer(vc)
    val Seq(v1, v2) = Seq(vm(vc), vm(vc))
    vmHistory(v1, selected, ts("2015-02-20 00:00:00"), ts("2015-03-11 00:00:00"), memMb = 32768)
    vmHistory(v2, other, ts("2015-03-01 00:00:00"), ts("2015-03-02 00:00:00"))
    UmSchema.customerVms.insert(CustomerVm(acme.id, v1.id, rule.id, ts("2015-03-06 00:00:00")))
    val set = UmSchema.licenseSets.insert(LicenseSet(0, "set " + System.nanoTime, false))
    UmSchema.licenseSetLicenses.insert(LicenseSetLicense(set.id, selectedHistory.licenseId))

    // customer, name, from, to, interval, billing (MB, capped), MB-hours (shared out by time)
    def history(licenseSetIds: Set[Int]) = rows(report(21), options = _.copy(licenseSetIds = licenseSetIds))
      .filter(r => Set(v1.vcName, v2.vcName)(r(1))).map(r => Seq(r(0), r(1), r(7), r(8), r(9), r(13), r(14)))
    // v1 runs from Feb 20 to Mar 11, is clipped to the month and split at the mapping on Mar 6.
    // 32768 MB is billed as 24576, and 24576 × 120 hours = 2949120.0.
    val v1Rows = Seq(
      Seq("", v1.vcName, "2015-03-01 00:00:00", "2015-03-06 00:00:00", "5 days", "24576", "2949120.0"),
      Seq(acme.name, v1.vcName, "2015-03-06 00:00:00", "2015-03-11 00:00:00", "5 days", "24576", "2949120.0"))
    assertEquals(v1Rows, history(Set(set.id)))
    // With no licence set chosen, v2 on the other licence appears too: 4096 MB × 24 hours =
    // 98304.0.
    assertEquals(v1Rows :+ Seq("", v2.vcName, "2015-03-01 00:00:00", "2015-03-02 00:00:00", "1 day", "4096", "98304.0"),
      history(Set()))
  }

  @Test def clusterHistorySplitsAtTheCustomersMapping(): Unit = rolledBack {
    val vc = TestRows.vc()
    val c = cluster(vc)
    vsanHistory(c, ts("2015-03-01 00:00:00"), ts("2015-03-16 12:00:00"), 2048, stretched = true)
    val (acme, rule) = customer(vc)
    UmSchema.customerClusters.insert(CustomerCluster(acme.id, c.id, rule.id, ts("2015-03-10 00:00:00")))
    // The mapping on Mar 10 splits the history into 9 days unmapped and 6 days 12:00:00 for Acme;
    // the stretched flag shows as the third Y/N column.
    assertEquals(Seq(
      Seq("", vc.host, c.clusName, "Std", "2048", "2015-03-01 00:00:00", "2015-03-10 00:00:00", "9 days", "N", "N", "Y", "N"),
      Seq(acme.name, vc.host, c.clusName, "Std", "2048", "2015-03-10 00:00:00", "2015-03-16 12:00:00", "6 days 12:00:00", "N", "N", "Y", "N")),
      rows(report(32)).filter(_(2) == c.clusName))
  }

  @Test def bundlesPutEachVmInTheLeastBundleOfItsProductsOrTheHighest(): Unit = rolledBack {
    val vc = TestRows.vc()
    val (host, _) = licensedHost(vc)
    val (vcdHost, vcdHistory) = licensedHost(vc)
    UmSchema.hostHistories.update(vcdHistory.copy(vcd = true))
    bundle(931, "Standard", 5, 2, Products.VsphereEnterprisePlus.id)
    bundle(932, "Advanced", 7, 2, Products.VsphereEnterprisePlus.id, Products.NsxEnterprise.id)
    bundle(933, "Premier", 9, 2, Products.VsphereEnterprisePlus.id, Products.NsxEnterprise.id, Products.VropsEnterprise.id)
    vmHistory(vm(vc), host, ts("2015-03-01 00:00:00"))
    vmHistory(vm(vc), host, ts("2015-03-01 00:00:00"), nsx = 1)
    vmHistory(vm(vc), host, ts("2015-03-16 12:00:00"), nsx = 1, memMb = 8192)
    vmHistory(vm(vc), vcdHost, ts("2015-03-01 00:00:00")) // vCloud Director is in no bundle
    // March has 744 hours. Standard holds the plain VM: 4 GB × 744 = 2976.0. Advanced holds the
    // NSX VMs: 2976 plus 8 GB over the 372 hours from Mar 16 12:00, giving 5952.0. Premier, the
    // highest bundle, takes the vCloud Director VM.
    assertEquals(Seq(
      Seq("Standard", "2976.0", "744", "4.0"),
      Seq("Advanced", "5952.0", "744", "8.0"),
      Seq("Premier", "2976.0", "744", "4.0")), rows(BundleReport))
  }

  @Test def siteRecoveryManagerListsTheMonthsProtectedVms(): Unit = rolledBack {
    val vc = TestRows.vc()
    val protectedVm = vm(vc)
    val (acme, rule) = customer(vc)
    UmSchema.customerVms.insert(CustomerVm(acme.id, protectedVm.id, rule.id, ts("2015-01-01 00:00:00")))
    UmSchema.protectedUuidMonths.insert(ProtectedUuidMonth(protectedVm.biosUuid, "b-protected", 2015, 3))
    UmSchema.protectedUuidMonths.insert(ProtectedUuidMonth("bios-gone-" + System.nanoTime, "a-gone", 2015, 3))
    UmSchema.protectedUuidMonths.insert(ProtectedUuidMonth(protectedVm.biosUuid, "b-protected", 2015, 4))
    // The rows keep only March, in name order. The VM with no row left has blank columns, and the
    // map drops the second column before comparing.
    assertEquals(Seq(Seq("a-gone", "", "", ""), Seq("b-protected", "", protectedVm.moId, acme.name)),
      rows(SiteRecoveryManagerReport).map(r => r.head +: r.drop(2)))
  }
}
