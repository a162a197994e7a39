package com.vmware.cloud.usgmtr.db

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.sql.{Connection, Timestamp}
import java.util.concurrent.atomic.AtomicInteger

import org.squeryl.PrimitiveTypeMode._
import org.squeryl.{Session, SessionFactory}

import com.vmware.cloud.usgmtr.schema._

/**
 * Rows for the tests of the report SQL, inserted into the test database (UM_DB_URL) inside
 * `rolledBack`, so no test sees another's rows. Names and keys are fresh; times are local.
 */
object TestRows {
  private val count = new AtomicInteger
  /** A text no other call gives, for names and keys. */
  def fresh: String = s"${System.nanoTime}-${count.incrementAndGet}"

  /** The end of an open history row. */
  val Open: Timestamp = new HistoryRange {}.FarFuture

  def ts(local: String): Timestamp = Timestamp.valueOf(local)

  /**
   * Runs f in a transaction that is rolled back at the end, also where the code commits in between
   * (RawSql's interval queries do): its connection ignores commit.
   */
  def rolledBack[A](f: => A): A = {
    DbTest.ready
    val session = SessionFactory.newSession
    val c = session.connection
    val noCommit = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Connection]), new InvocationHandler {
      def invoke(p: AnyRef, m: Method, args: Array[AnyRef]): AnyRef =
        if (m.getName == "commit" || m.getName == "setAutoCommit") null
        else try m.invoke(c, Option(args).getOrElse(Array()): _*) catch { case e: InvocationTargetException => throw e.getCause }
    }).asInstanceOf[Connection]
    c.setAutoCommit(false)
    try using(Session.create(noCommit, session.databaseAdapter))(f) finally { c.rollback(); c.close() }
  }

  def vc(vcdServerId: Int = 0): VcServer = UmSchema.vcServers.insert(
    VcServer(0, "uuid-" + fresh, "vc", "6.5", "vc-" + fresh, 443, "u", "p", vcdServerId, true, 0, None))

  def license(name: String, categoryId: Int = LicenseCategory.vsppId): License =
    UmSchema.licenses.insert(License(0, name, "key-" + fresh, categoryId))

  def host(vc: VcServer): Host = UmSchema.hosts.insert(Host("uuid-" + fresh, vc.id, "host-" + fresh))

  /** The host's licence from `from` to `to`, in the licence's category unless another is given. */
  def hostHistory(host: Host, license: License, from: Timestamp, to: Timestamp = Open,
                  categoryId: Option[Int] = None): HostHistory =
    UmSchema.hostHistories.insert(HostHistory(0, host.id, from, to, "VMware ESXi", "6.5", "esx-" + host.id,
      license.id, categoryId.getOrElse(license.licenseCategoryId), 64L * 1024 * 1024, false))

  def vm(vc: VcServer, reportExclusionReason: Option[Int] = None): Vm = UmSchema.vms.insert(
    Vm(0, "bios-" + fresh, "inst-" + fresh, "vm-" + fresh, vc.id, "vm " + fresh, None, None, None, reportExclusionReason, 0))

  def vmHistory(vm: Vm, host: Host, from: Timestamp, to: Timestamp = Open, memMb: Long = 4096,
                power: PowerState.Value = PowerState.On, nsx: Int = 0): VmHistory =
    UmSchema.vmHistories.insert(new VmHistory().copy(vmId = vm.id, hostId = host.id, time = from, nextTime = to,
      vmMemSize = memMb, powerState = power, nsxUsageLicense = nsx))

  def cluster(vc: VcServer): Cluster =
    UmSchema.clusters.insert(Cluster(0, "cluster-" + fresh, "vsanDatastore", vc.id, true, ts("2015-01-01 00:00:00")))

  def vsanHistory(cluster: Cluster, from: Timestamp, to: Timestamp, usedMb: Long, deDup: Boolean = false,
                  erasureCoding: Boolean = false, stretched: Boolean = false, iopsLimit: Boolean = false): ClusterVsanHistory =
    UmSchema.clusterVsanHistories.insert(ClusterVsanHistory(0, cluster.vcServerId, cluster.id, 1, usedMb,
      deDup, erasureCoding, stretched, iopsLimit, from, to))
}
