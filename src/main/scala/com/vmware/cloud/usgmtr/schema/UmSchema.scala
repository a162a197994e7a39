/*
 * Declares the Squeryl schema: every persistent table, the uniqueness constraints and named
 * indexes attached to them with on(...) declare, and the one-to-many and many-to-many relations
 * that tie foreign-key columns to parent ids. It also defines expression nodes (capped, ym, year,
 * month, betweenco, date_trunc) that let typed Squeryl queries emit calls to SQL functions of
 * those names. ymVal computes a year*100+month integer on the JVM side. Because this is a Scala
 * object, its vals are set up in declaration order, so each constraint or relation must come after
 * the tables it names.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.commons.Loggable
import org.scala_tools.time.Imports.DateTime
import org.squeryl.Schema
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.dsl.ast.{FunctionNode, LogicalBoolean, TokenExpressionNode}
import org.squeryl.dsl.{DateExpression, NumericalExpression}
import org.squeryl.internals.OutMapper

/**
 * Every on(...) and relation below reads table vals declared earlier in this object; moving one
 * above the table it uses would make it see an uninitialised (null) table during object
 * construction.
 */
object UmSchema extends Schema with Loggable {

  // hostname table
  val allHostnames = table[AllHostnames]

  // collections
  val collectionSettings = table[CollectionSettings]
  val collections = table[Collection]
  // A plain, non-unique index named collection_start on the start column, so lookups and ordering
  // by start time need not scan the whole table.
  on(collections)(c => declare( c.start is(indexed("collection_start"))))
  val collectionMsgs = table[CollectionMsg]

  /**
   * Ties CollectionMsg.collectionId to Collection.id; Squeryl uses this relation to derive the
   * foreign key and the collection-to-messages navigation.
   */
  val collectionToCollectionMsgs = oneToManyRelation(collections, collectionMsgs)
    .via((c, cm) => c.id === cm.collectionId)

  val vcCollectionMsgs = table[VcCollectionMsg]
  on(vcCollectionMsgs) (m => declare(
    m.firstTime is(indexed("VcCollectionMsg_firstTime")))
  )

  // customer
  val customers = table[Customer]
  // Customer names are unique, so inserting a second customer with an existing name fails at the
  // database.
  on(customers)(c => declare( c.name is(unique)))
  val customerLocations = table[CustomerLocation]

  val customerToLocations = oneToManyRelation(customers, customerLocations)
    .via((c,l) => l.customerId === c.id)

  val customerVmRules = table[CustomerVmRule]

  val emailAlerts = table[EmailAlerts]

  val reportSettings = table[ReportSettings]

  val reportSets = table[ReportSet]
  val reportSetReports = table[ReportSetReport]
  val reportSetLicenseSets = table[ReportSetLicenseSet]

  val emailServer = table[EmailServer]

  // host
  val hosts = table[Host]
  // A host is identified by the triple of vcServerId, moId and uuid together; the same moId may
  // recur under a different vcServerId or uuid.
  on(hosts)(h => declare(columns(h.vcServerId, h.moId, h.uuid) are unique))
  val hostLatests = table[HostLatest]
  val hostHistories = table[HostHistory]
  // For one host, no two history rows may share a start time.
  on(hostHistories)(v => declare(columns(v.hostId, v.time) are(unique, indexed("HostHistory_hostId_time"))))
  // Likewise no two history rows of one host may share a nextTime; both indexes also speed lookups
  // by host and time.
  on(hostHistories)(v => declare(columns(v.hostId, v.nextTime) are(unique, indexed("HostHistory_hostId_nextTime"))))

  val hostToHistories = oneToManyRelation(hosts, hostHistories)
    .via((h, hh) => h.id === hh.hostId)

  val hostLatestHistory = table[HostLatestHistory]

  val inventoryItems = table[InventoryItem]
  on(inventoryItems) { t => declare(
    columns(t.vcServerId, t.moId) are(unique, indexed("InventoryItem_vcServerId_moref"))
  )}

  // license
  val ldapServers = table[LdapServer]
  val licenses = table[License]
  on(licenses)(s => declare(s.code is(unique)))

  val licenseCategories = table[LicenseCategory]
  on(licenseCategories)(t => declare(t.name is(unique)))

  /**
   * A license can be referenced by many host history rows through HostHistory.licenseId.
   */
  val licenseToHostHistories = oneToManyRelation(licenses, hostHistories)
    .via((l, h) => l.id === h.licenseId)

  val categoryToLicenses = oneToManyRelation(licenseCategories, licenses)
    .via((c, l) => c.id === l.licenseCategoryId)

  val licenseSets = table[LicenseSet]
  on(licenseSets)(s => declare(s.name is(unique)))
  /**
   * Join rows of LicenseSetLicense link sets and licenses; the first equality joins the link row
   * to the license, the second to the license set.
   */
  val licenseSetLicenses = manyToManyRelation(licenseSets, licenses)
    .via[LicenseSetLicense]((ls, l, lsl) => (lsl.licenseId === l.id, (ls.id === lsl.licenseSetId)))

  val providers = table[Provider]
  val schemaInfo = table[SchemaInfo]
  val users = table[User]

  val vcacServers = table[VcacServer]
  on(vcacServers)(s => declare(s.host is(unique, indexed("VcacServer_host"))))

  val vcacMonths = table[VcacMonth]
  on(vcacMonths) { t => declare {
    // At most one row per vCAC server for each year and month pair.
    columns(t.vcacServerId, t.year, t.month) are(unique, indexed("VcacMonth_vcacServerId_year_month"))
  }}

  val vcacLicenseNames = table[VcacLicenseName]

  val vcacLicenseNameToVcacServers = oneToManyRelation(vcacLicenseNames, vcacServers)
    .via((ln, vcs) => vcs.licenseNameId === ln.id)

  val vcacServerToVcacMonths = oneToManyRelation(vcacServers, vcacMonths)
    .via((v, m) => v.id === m.vcacServerId)

  val desktoneServers = table[DesktoneServer]
  on(desktoneServers)(s => declare(s.host is(unique, indexed("DesktoneServer_host"))))

  val desktoneMonths = table[DesktoneMonth]
  on(desktoneMonths) {t => declare {
    // Same per-month scheme as vcacMonths, with tenant added so one server may hold one row per
    // tenant per month.
    columns(t.desktoneServerId, t.year, t.month, t.tenant) are(
      unique, indexed("DesktoneMonth_desktoneServerId_year_month_tenant")
    )
  }}

  val desktoneServerToDesktoneMonths = oneToManyRelation(desktoneServers, desktoneMonths)
    .via((v, m) => v.id === m.desktoneServerId)

  val nsxServers = table[NsxServer]

  val vcdServers = table[VcdServer]

  on(vcdServers)(s => declare {
    // The pair of host and port is unique, so one host may appear several times on different
    // ports.
    columns(s.host, s.port) are(unique, indexed("VcdServer_host_port"))
  })

  /**
   * VcdServerCustomer link rows join vCD servers to customers many-to-many; customerId matches the
   * customer side, vcdServerId the server side.
   */
  val vcdServerCustomers = manyToManyRelation(vcdServers, customers).via[VcdServerCustomer](
    (vcdServer, customer, vcdCustomer) => (vcdCustomer.customerId === customer.id, vcdServer.id === vcdCustomer.vcdServerId))

  val vcdVdcInfos = table[VcdVdcInfo]

  val vcdServerToVcdVdcInfos = oneToManyRelation(vcdServers, vcdVdcInfos)
    .via((s, i) => s.id === i.vcdServerId)

  val vcopsServers = table[VcopsServer]
  on(vcopsServers)(t => declare(t.host is(unique, indexed("VcopsServerHost"))))

  val vcServers = table[VcServer]
  on(vcServers) (t =>
    declare(t.instanceUuid is(unique, indexed("VcServer_instanceUuid"))))

  val pscServers = table[PscServer]

  /**
   * VcVcops link rows pair vCenter servers with vROps servers many-to-many.
   */
  val vcVcops = manyToManyRelation(vcServers, vcopsServers).via[VcVcops](
    (vc, ops, link) => (link.vcopsServerId === ops.id, link.vcServerId === vc.id))

  val srmVcPairs = table[SrmVcPair]
  // Only vcServerId1 is unique, so a vCenter can be the first member of at most one pair while
  // vcServerId2 carries no such limit.
  on(srmVcPairs)(t => declare( t.vcServerId1 is(unique, indexed("SrmVcPair_vcServerId1"))))

  val vcSrms = table[VcSrm]
  on(vcSrms)(t => declare( t.vcServerId is(unique, indexed("VcSrm_vcServerId"))))

  val licenseHostCounts = table[LicenseHostCount]
  val monthlyNewVmCounts = table[MonthlyNewVmCount]

  // virtual machine
  val vms = table[Vm]
  // A VM is keyed by vcServerId, moId and instanceUuid together.
  on(vms) (v => declare(columns(v.vcServerId, v.moId, v.instanceUuid) are unique))

  val vmHistories = table[VmHistory]
  // One VM history row per VM per start time.
  on(vmHistories)(v => declare( columns(v.vmId, v.time) are(unique, indexed("VmHistory_vmId_time"))))
  // One VM history row per VM per nextTime, mirroring the host history constraints.
  on(vmHistories)(v => declare( columns(v.vmId, v.nextTime) are(unique, indexed("VmHistory_vmId_nextTime"))))
  val vmLatestHistoryIds = table[VmLatestHistoryId]

  val hostToVmHistories = oneToManyRelation(hosts, vmHistories)
    .via((h, v) => h.id === v.hostId)

  val vmToHistories = oneToManyRelation(vms, vmHistories)
    .via((vm,h) => vm.id === h.vmId)

  val vmHistoryToLicenses = table[VmHistoryToLicense]

  // vcav
  val protectedUuidMonths = table[ProtectedUuidMonth]
  on(protectedUuidMonths){ t => declare(
    columns(t.biosUuid, t.year, t.month) are(unique, indexed("ProtectedUuidMonth_biosUuid_year_month")))}

  val vcavVmReplications = table[VcavVmReplication]
  // A replication row is unique over five columns: VM, source site, migration flag, year and
  // month.
  on(vcavVmReplications){ t => declare(
    columns(t.vmId, t.sourceSite, t.isMigration, t.year, t.month) are(
      unique, indexed("VcavVmReplication_vmId_sourceSite_isMigration_year_month")))}

  // customer vm
  val customerVms = table[CustomerVm]
  // Since vmId is unique here, a VM can be assigned to at most one customer.
  on(customerVms)(t => declare(t.vmId is(unique)))

  val customerToCustomerVms = oneToManyRelation(customers, customerVms)
      .via((c,cv) => cv.customerId === c.id)

  // customer vm rule
  val customerToCustomerVmRules = oneToManyRelation(customers, customerVmRules)
    .via((c, cvr) => cvr.customerId === c.id)

  val vmToCustomerVms = oneToManyRelation(vms, customerVms)
    .via((vm, cv) => cv.vmId === vm.id)

  val ruleToCustomers = oneToManyRelation(customerVmRules, customerVms)
    .via((r, cv) => cv.customerVmRuleId === r.id)

  // customer cluster
  val customerClusters = table[CustomerCluster]
  // A cluster can belong to at most one customer.
  on(customerClusters)(t => declare(t.clusterId is(unique)))

  val customerToCustomerClusters = oneToManyRelation(customers, customerClusters)
    .via((c, cc) => cc.customerId === c.id)

  val ruleToCustomerClusters = oneToManyRelation(customerVmRules, customerClusters)
    .via((cv, cc) => cc.customerVmRuleId === cv.id)

  val reportSetToReports = oneToManyRelation(reportSets, reportSetReports)
    .via((rs, rsr) => rsr.reportSetId === rs.id)

  val reportSetLicenseSetses = manyToManyRelation(reportSets, licenseSets)
    .via[ReportSetLicenseSet]((rs, ls, rsls) => (rsls.licenseSetId === ls.id, rs.id === rsls.reportSetId))

  val tokens = table[Token]
  val vcEnvs = table[VcEnv]
  on(vcEnvs)(t => declare(t.vcServerId is(unique, indexed("vcEnv_vcServerId"))))

  // vcops
  val vcopsVmCollections = table[VcopsVmCollection]
  on(vcopsVmCollections)(t => declare( t.timestamp is(indexed("VcopsVmCollection_timestamp"))))
  val vcopsLicenseNames = table[VcopsLicenseName]

  val vmToVcopsVmCollections = oneToManyRelation(vms, vcopsVmCollections)
    .via( (vm, vvc) => (vvc.vmId === vm.id))

  val vcopsLicenseNameToVcopsVmCollections = oneToManyRelation(vcopsLicenseNames, vcopsVmCollections)
    .via((ln, vvc) => (vvc.vcopsLicenseNameId === ln.id))

  val vcopsLicenseNameToVcopsServers = oneToManyRelation(vcopsLicenseNames, vcopsServers)
    .via((ln, vcs) => (vcs.licenseNameId === ln.id))

  // vc
  val vcServerToHosts = oneToManyRelation(vcServers, hosts)
    .via((vc, h) => vc.id === h.vcServerId)

  val vcServerToInventoryItems = oneToManyRelation(vcServers, inventoryItems)
    .via((v, ii) => v.id === ii.vcServerId)

  /**
   * Two relations on the same SrmVcPair table, distinguished only by which column points at the
   * vCenter: this one uses vcServerId1.
   */
  val vcServerToSrmServerPairs1 = oneToManyRelation(vcServers, srmVcPairs)
    .via((vc, srm) => vc.id === srm.vcServerId1)

  /**
   * This one uses vcServerId2, so a vCenter's pairs split across the two relations depending on
   * its position.
   */
  val vcServerToSrmServerPairs2 = oneToManyRelation(vcServers, srmVcPairs)
    .via((vc, srm) => vc.id === srm.vcServerId2)

  val vcServerToVcSrm = oneToManyRelation(vcServers, vcSrms)
    .via((vc, srm) => vc.id === srm.vcServerId)

  val vcServerToVcEnv = oneToManyRelation(vcServers, vcEnvs)
      .via((vc, env) => env.vcServerId === vc.id)

  val vcServerToCustomerVmRules = oneToManyRelation(vcServers, customerVmRules)
      .via((vc, cvr) => cvr.vcServerId === vc.id)

  val providerToCustomers = oneToManyRelation(providers, customers)
    .via((p, c) => p.id === c.providerId)

  // separate product tables
  val bundles = table[Bundle]
  val products = table[Product]
  val productInBundles = table[ProductInBundle]
  val separateProducts = table[SeparateProduct]
  val clusterVsanHistories = table[ClusterVsanHistory]
  val clusters = table[Cluster]
  val keyValueStore = table[KeyValueStore]
  val logMessage = table[LogMessage]

  var unManagedVcVrops = table[UnManagedVcVrops]

  var vcdDr = table[VcdDR]

  // VCAV data
  val vcavServers = table[VcavServer]

  /**
   * Renders as capped(value, cap) in SQL; cap is an Option, so it may be a nullable column, and
   * the result is read back as Long through the given OutMapper.
   */
  class Capped(value: NumericalExpression[Long], cap: NumericalExpression[Option[Long]], m: OutMapper[Long])
    extends FunctionNode("capped", Some(m), Seq(value, cap)) with NumericalExpression[Long]

  /**
   * The implicit OutMapper comes from the PrimitiveTypeMode import in ordinary use, so callers
   * write capped(a, b) inside a query.
   */
  def capped(value: NumericalExpression[Long], cap: NumericalExpression[Option[Long]])(implicit m: OutMapper[Long]) = new Capped(value, cap, m)

  /**
   * Emits ym(year, month) with both arguments as integer expressions and reads an Int back.
   */
  class Ym(year: NumericalExpression[Int], month: NumericalExpression[Int], m: OutMapper[Int])
    extends FunctionNode[Int]("ym", Some(m), Seq(year, month)) with NumericalExpression[Int]

  def ym(year: NumericalExpression[Int], month: NumericalExpression[Int])(implicit m: OutMapper[Int]) = new Ym(year, month, m)

  /**
   * Packs a date into one sortable integer, for example month 7 of year 2000 gives 2000*100+7 =
   * 200007; since months stay below 100, numeric order matches chronological order.
   */
  def ymVal(t: DateTime): Int = {
    t.getYear * 100 + t.getMonthOfYear
  }

  /**
   * Emits year(timestamp) and maps the result to Int.
   */
  class Year(value: DateExpression[Timestamp], m: OutMapper[Int])
    extends FunctionNode("year", Some(m), Seq(value)) with NumericalExpression[Int]

  def year(value: DateExpression[Timestamp])(implicit m: OutMapper[Int]) = new Year(value, m)

  /**
   * Emits month(timestamp) and maps the result to Int.
   */
  class Month(value: DateExpression[Timestamp], m: OutMapper[Int])
    extends FunctionNode("month", Some(m), Seq(value)) with NumericalExpression[Int]

  def month(value: DateExpression[Timestamp])(implicit m: OutMapper[Int]) = new Month(value, m)

  /**
   * A LogicalBoolean, so it can stand directly in a where clause; arguments are passed in the
   * order time, lower bound, upper bound.
   */
  class Betweenco(time: DateExpression[Timestamp], fromClosed: DateExpression[Timestamp], toOpen: DateExpression[Timestamp], m: OutMapper[Boolean])
    extends FunctionNode("betweenco", Some(m), Seq(time, fromClosed, toOpen)) with LogicalBoolean

  def betweenco(time: DateExpression[Timestamp], fromClosed: DateExpression[Timestamp], toOpen: DateExpression[Timestamp])(implicit m: OutMapper[Boolean]): LogicalBoolean =
    new Betweenco(time, fromClosed, toOpen, m)

  /**
   * span is written into the SQL text between single quotes rather than bound as a parameter;
   * dateTrunc("month", t) renders date_trunc('month', t).
   */
  class DateTrunc(span: String, e: DateExpression[Timestamp], m: OutMapper[Timestamp])
    extends FunctionNode("date_trunc", Some(m), Seq(new TokenExpressionNode("'" + span + "'"), e)) with DateExpression[Timestamp]

  /**
   * Returns a DateExpression, so the truncated timestamp can be compared, grouped or selected like
   * any other timestamp column.
   */
  def dateTrunc(span: String, e: DateExpression[Timestamp])(implicit m: OutMapper[Timestamp]) = new DateTrunc(span, e, m)

}
