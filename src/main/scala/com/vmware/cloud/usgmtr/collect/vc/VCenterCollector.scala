/*
 * For every configured vCenter server, this code logs in concurrently, fetches the licenses and
 * the SRM and vCOps extension data, and sends the licenses to the service. For vCenter 4.0 servers
 * that have licenses, it also gathers inventory and sends those results. processVcs starts one
 * future per server, tries processVC up to three times, and waits with a timeout that scales with
 * the connection pool size. processVC needs a permit from a shared semaphore before it connects.
 * collectVC40 builds its inventory by calling properties once per managed-object type, and
 * vcResourceTree is mutable state shared between the futures.
 */
package com.vmware.cloud.usgmtr.collect.vc

import java.text.NumberFormat.getInstance
import java.util.concurrent.{TimeUnit, TimeoutException}

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Future}

import com.vmware.cloud.usgmtr.apimsg.{SaveLicenses, SaveVC40Results, VcServerT}
import com.vmware.cloud.usgmtr.collect._
import com.vmware.cloud.usgmtr.collect.mngobj.{ManagedObject, _}
import com.vmware.cloud.usgmtr.collect.vc.PropertiesRetriever.Properties
import com.vmware.cloud.usgmtr.collect.vc.events.EventMonitor
import com.vmware.cloud.usgmtr.commons.umhealth.UmHealth
import com.vmware.cloud.usgmtr.commons.{Loggable, RuntimeUtil, ServerType, TimeUtil}
import com.vmware.cloud.usgmtr.schema.CollectionMsg
import com.vmware.cloud.usgmtr.util.InitParams

/**
 * Per-server output of processVC: the server record, its licenses, the optional list of SRM
 * extensions and the optional vCOps extension.
 */
case class VcLicenseAndExtInfo(
                                vcServer: VcServerT,
                                licenses: Iterable[AnyLicense],
                                opSrmExt: Option[Seq[ExtensionInfo]],
                                opVcopsExt: Option[ExtensionInfo]
                              )

object VCenterCollector extends Loggable {
  /**
   * Maps a server id to whether the next SaveVC40Results should carry the resource tree. A missing
   * id counts as true, and the id is set to false after the first send. The map is read and
   * written only under VCenterCollector.synchronized.
   */
  private var vcResourceTree = Map[Int, Boolean]()

  type LicAssignment = com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment

  /**
   * Processes one or more VC servers and retrieves the OpExtension information and all the license keys.
   *
   * @param messages - a queue for collection errors
   * @return a VcLicenseAndExInfo per VC server where successful
   */
  def processVcs(implicit ec: ExecutionContext, messages: CollectionMsgQueue): Iterable[VcLicenseAndExtInfo] = {
    // Future.sequence fails as a whole, so one failing or slow server decides the outcome for all
    // servers.
    val stis: Iterable[Option[VcLicenseAndExtInfo]] = {
      // Spawning futures for all VCs, then waiting for them to complete
      logInfo(s"VCenterCollector class is getting extension infos for ${State.vcServers}")
      val fs = Future.sequence(State.vcServers.values.map {
        vcServer =>
          Future {
            val threadName = Thread.currentThread.getName
            Thread.currentThread.setName(s"Collector ${vcServer.host}")
            logInfo(s"Getting extensions and licenses for ${vcServer.host}")
            // Only the third call passes lastTry = true, so failures of the first two attempts
            // queue no CollectionMsg and log no error.
            var res = processVC(vcServer, messages, false)
            if (res == None) res = processVC(vcServer, messages, false) // 1 more retry
            if (res == None) res = processVC(vcServer, messages, true) // last try
            Thread.currentThread.setName(threadName)
            res
          }
      })
      // The timeout is the number of pool-sized batches, rounded up and at least 1, times 5
      // minutes. With 10 servers and a pool size of 4, (10 + 3) / 4 = 3, giving 15 minutes; with
      // no servers, max(1, 0) * 5 gives 5 minutes.
      val limit = math.max(1, (State.vcServers.size + EventMonitor.VcConnectionPoolSize - 1) / EventMonitor.VcConnectionPoolSize) * 5
      try {
        Await.result(fs, Duration(limit, TimeUnit.MINUTES))
      }
      catch {
        case e: Exception =>
          e match {
            case _: TimeoutException =>
              logError(s"Collection of vcenter extension didn't finish within $limit minutes.", e)
            case _ =>
              logError("Error during vcenter extension collection", e)
          }
          // On a timeout or any other failure, every result is discarded, including those from
          // servers that finished, and an empty list stands in for them.
          List()
      }
    }

    // convert Iterable[Option[T]] to Iterable[T]
    stis flatten
  }

  private def processVC(vcServer: VcServerT, messages: CollectionMsgQueue, lastTry: Boolean): Option[VcLicenseAndExtInfo] = {
    var result: Option[VcLicenseAndExtInfo] = None
    var done = false
    while (!done) {
      // The loop only ends after a permit is obtained. Each wait that runs out after
      // vcConnectionCreateTimeoutSec reports ERR_VCC and waits again, so this call can block for
      // as long as no permit is free.
      if (EventMonitor.createVCconnSemaphore.tryAcquire(1, InitParams.vcConnectionCreateTimeoutSec, TimeUnit.SECONDS)) {
        logDebug(s"processVcs Enter to create connection ${vcServer.host}")
        var loginOK = false
        var con: VCenterConnector = null

        def vcopsExt(extName: String) =
          OpExtensionInfo(vcServer.id, con.extensions, extName)

        def srmExt(extName: String) =
          OpExtensionInfo.getExts(vcServer.id, con.extensions, extName)

        result =
          try {
            // The connection is built from a copy that keeps only the host, port, credentials, sso
            // and pscId, with id 0 and empty strings elsewhere. The original vcServer still
            // supplies the ids and is the one passed to getAllLicenses.
            val tmpVcServer = VcServerT(0, "", "", "", vcServer.host, vcServer.port,
              vcServer.userName, vcServer.password, vcServer.sso, vcServer.pscId)
            con = new VCenterConnector(tmpVcServer, true)
            con.logIn()
            loginOK = true
            val licenses = con.getAllLicenses(vcServer)
            ServiceSender.send(SaveLicenses(vcServer.id, licenses, true))
            // vcVersion holds numeric version parts. Version 4.0 gives 4 and 0 and enters this
            // branch, while 4.1 or 5.x do not. A 4.0 server with no licenses is also skipped.
            if (con.vcVersion(0) == 4 && con.vcVersion(1) < 1 && licenses.nonEmpty) {
              val collectVC40Results = collectVC40(con, vcServer, licenses)
              // The lock makes reading the flag, sending and updating the map one step across the
              // concurrent futures.
              VCenterCollector.synchronized {
                ServiceSender.send(SaveVC40Results(collectVC40Results, vcServer.id, vcResourceTree.getOrElse(vcServer.id, true)))
                vcResourceTree = vcResourceTree + (vcServer.id -> false) // Send vc resource tree only in the first iteration
              }
            }
            logInfo(s"Finish getting extensions and licenses for ${vcServer.host}. Got ${licenses.size} licenses")
            // The extension helpers read con.extensions here, before finally logs out.
            Some(VcLicenseAndExtInfo(vcServer, licenses,
              srmExt(OpExtensionInfo.Srm),
              vcopsExt(OpExtensionInfo.Vcops)))
          } catch {
            case t: Throwable =>
              if (lastTry) {
                // The queued message carries the root cause's text, the current timestamp, the
                // vcServers server type and the host.
                val cause = LoginTester.findCause(t)
                messages += CollectionMsg(0, 0, Some(TimeUtil.tsNow), Some(ServerType.vcServers.id),
                  Some(vcServer.host), cause.getMessage)
                logError(t.getMessage, t)
              }
              None
          } finally {
            // Logout runs only after a successful login. Once the permit is acquired, it is
            // released on every path, exceptions included.
            if (loginOK)
              con.logOut()
            logDebug(s"processVcs Leave to create connection ${vcServer.host}")
            EventMonitor.createVCconnSemaphore.release()
          }
        done = true
      } else {
        logError("Unable to get permit to create VC connection. Requesting UM restart.")
        UmHealth.reportUmHealthError("ERR_VCC")
      }
    } // while
    result
  } // processVC

  def collectVC40(conn: VCenterConnector, vcServer: VcServerT, licenses: Seq[AnyLicense]): CollectionResults = {
    // ResourcePool properties cover both pools and vApps. The full list is passed to each
    // VirtualMachine40 for lookups, but only the entries where isResourcePool is true go into the
    // results.
    val virtualApps = properties(VirtualApp, conn) map { case (k, v) => VirtualApp(k, v) } toSeq
    val resourcePoolsAndVapps = properties(ResourcePool, conn) map { case (k, v) => ResourcePool(k, v) } toSeq
    // Get all VM properties
    val filteredProperties = VmFilter.filterProperties40(properties(VirtualMachine40, conn))
    // Retrieve VMs from filtered properties and the resource pool and vapps
    val virtualMachines = VmFilter.filter40(filteredProperties.map { case (k, v) =>
      VirtualMachine40(conn.vcVersion, k, v, resourcePoolsAndVapps)
    })

    // Attempt to identify which licenses are for hosts by checking if the licenseEntity is a known hostId
    val (hosts, hostLicenses, otherLicenses) = collectHostsAndLicenses(conn, vcServer, licenses)

    // Entries are keyed by each value's own moref rather than by the map key.
    val computeResources = properties(ComputeResource, conn) map { case (_, v) => ComputeResource(v.moref, v) } toSeq

    // For example, three clusters with 2, 4 and 1 hosts log "Found 3 clusters with 2+4+1=7 hosts".
    // A group with no entries is not logged.
    val (clusters, nonClusters) = computeResources partition (_ isCluster)
    Seq(clusters -> "clusters", nonClusters -> "non-cluster compute resources") foreach { case (resources, resType) =>
      val counts = resources map (_.hostMoIds.length)
      if (counts.nonEmpty)
        logInfo(s"Found ${counts.size} $resType with ${counts mkString "+"}=${counts.sum} hosts")
    }

    val folders = properties(Folder, conn) map { case (k, v) => Folder(k, v) } toSeq
    val datacenters = properties(Datacenter, conn) map { case (k, v) => Datacenter(k, v) } toSeq

    // Virtual machines are kept only if they are visible and have a defined memory allocation.
    CollectionResults(vcServer, virtualApps,
      resourcePoolsAndVapps filter (_.isResourcePool),
      virtualMachines filter (vm => vm.isVisible && vm.opMemoryAllocation.isDefined),
      hosts, hostLicenses, otherLicenses,
      computeResources, datacenters, folders)
  }

  private def properties(mobj: ManagedObject, conn: VCenterConnector): Map[String, Properties] = {
    import scala.collection.JavaConversions._

    var managedObjectName = mobj.classname
    // The VC 4.0 variants query the standard VirtualMachine and HostSystem types, but they keep
    // their own property names in mobj.names.
    if (managedObjectName.equalsIgnoreCase("VirtualMachine40")) { // Special handling for VC 4.0
      managedObjectName = VirtualMachine.classname
    } else if (managedObjectName.equalsIgnoreCase("HostSystem40")) { // Special handling for VC 4.0
      managedObjectName = HostSystem.classname
    }
    val start = System.currentTimeMillis
    val propCollector = conn.serviceContent.getPropertyCollector
    val rootFolder = conn.serviceContent.getRootFolder
    val viewManager = conn.serviceContent.getViewManager

    // The view is recursive from the root folder and is always destroyed in finally. A failure to
    // destroy it is only logged, so it neither hides an error from getProperties nor cancels the
    // result.
    val containerView = conn.vimPort.createContainerView(viewManager, rootFolder, List(managedObjectName), true)
    val props = try {
      PropertiesRetriever.getProperties(conn.vimPort, propCollector, containerView, mobj.names, managedObjectName,
        Some(PropertiesRetriever.viewToObjectTraversalSpec))
    } finally {
      try {
        conn.vimPort.destroyView(containerView)
      } catch {
        case e: Exception => logWarn("Error in vimPort.destroyView(containerView)", e)
      }
    }

    // One object gives "" and any other count gives "s". The elapsed time uses the default
    // locale's number grouping, so 12345 ms becomes 12,345 in an English locale.
    val pl = if (props.size == 1) "" else "s"
    val ms = getInstance.format(System.currentTimeMillis - start)
    logInfo(s"Fetched ${props.size} $managedObjectName$pl in $ms ms; ${RuntimeUtil.heap()}")
    props
  }

  // Attempt to identify which licenses are for hosts by checking if the licenseEntity is a known hostId
  private def collectHostsAndLicenses(conn: VCenterConnector, vcServer: VcServerT, licenses: Seq[AnyLicense]) = {
    val hosts = properties(HostSystem40, conn) map { case (k, v) => HostSystem40(k, v) } toSeq

    val hostMoIds = hosts map (_.moId) toSet

    // A license counts as a host license when its entityId equals the moId of a fetched host. All
    // other licenses, including ones with unmatched entities, go to otherLicenses.
    val (hostLicenses, otherLicenses) = licenses partition (l => hostMoIds contains l.entityId)
    logInfo(s"Fetched ${hostLicenses.size} host licenses and ${otherLicenses.size} other licenses from ${vcServer.host}")
    (hosts, hostLicenses, otherLicenses)
  }
}
