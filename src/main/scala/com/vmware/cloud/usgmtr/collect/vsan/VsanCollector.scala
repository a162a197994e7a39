/*
 * Gathers vSAN used capacity for each cluster of one vCenter and hands the results to
 * ServiceSender. collect clears the shared tgtMoref map and connects. getClusters,
 * inContainerByType and populate then fill the map with each cluster name and its reference, page
 * by page. filterEnabledvSanClusters drops the clusters without vSAN, CheckDisabledVsan reports
 * the remaining names, and each remaining cluster is queried for dedup, witness hosts and used
 * capacity. Because tgtMoref lives on the object and is cleared at the start and end of collect,
 * overlapping collect calls would share and wipe the same map.
 */
package com.vmware.cloud.usgmtr.collect.vsan

import java.sql.Timestamp

import com.vmware.cloud.usgmtr.apimsg.{CheckDisabledVsan, SaveVsan, VcServerT}
import com.vmware.cloud.usgmtr.collect.{AnyLicense, ServiceSender}
import com.vmware.cloud.usgmtr.collect.vc.TraversalSpecBuilder
import com.vmware.cloud.usgmtr.commons.{Loggable, TimeUtil}
import com.vmware.cloud.usgmtr.schema.HistoryRange
import com.vmware.spbm.connection.ConnectedServiceBase
import com.vmware.vim25._
import com.vmware.vsan.connection.VsanHealthConnection
import com.vmware.vsan.util.VsanUtil

import scala.collection.mutable
import scala.collection.JavaConversions._

object VsanCollector extends ConnectedServiceBase with HistoryRange with Loggable {

  /**
   * Maps each cluster's name property to its reference. Adding a name that is already present
   * overwrites the earlier reference, so clusters with the same name keep only one entry.
   */
  val tgtMoref: mutable.Map[String, ManagedObjectReference] = mutable.Map()
  val EveryHour = -1

  /**
   * Filters the clusters that have vSAN enabled. Removes from the map the ones that have vSAN disabled.
   *
   */
  private def filterEnabledvSanClusters(vsanHealthConnection: VsanHealthConnection): Unit = {

    val vsanVcClusterConfigSystem = vsanHealthConnection
      .getVsanVcClusterConfigServiceInstanceReference
    val healthPort = vsanHealthConnection.getVsanHealthPort
    val clsDisabledVsan = mutable.ListBuffer[String]()

    // If the map with the target ManagedObjectReferences is empty, then there are no clusters on this vCenter.
    // No need to continue.
    if (tgtMoref.isEmpty) return
    // Each entry needs a config query against the health port, so the cost is one remote call per
    // cluster.
    tgtMoref.foreach((moref: (String, ManagedObjectReference)) => {
      val morefVal = VsanUtil.convertToHealthMoRef(moref._2)
      val vsanConfigInfo = healthPort.vsanClusterGetConfig(
        vsanVcClusterConfigSystem,
        morefVal
      )

      // Removing disabled clusters here means steps 3 to 5 of collect see only vSAN-enabled ones.
      // Their names are kept only for the debug line below.
      if (!vsanConfigInfo.isEnabled) {
        val morefKey = moref._1
        clsDisabledVsan += morefKey
        tgtMoref.remove(morefKey)
      }
    })

    logDebug("VSAN: The following clusters are with disabled vSAN: " + clsDisabledVsan.toList.mkString(","))
  }

  /**
   * Collects used capacity for vSAN clusters; the physical used capacity is taken if dedup is enabled
   *
   * @param server  - vCenter Server to collect from
   * @param licenses - Licenses, matched to the clusters by entity display name
   */
  def collect(server: VcServerT, licenses: Set[AnyLicense], collectTime: Timestamp): Unit = {

    // Drops entries that a previous run may have left before this run rebuilds the map.
    tgtMoref.clear()
    val now = TimeUtil.tsNow
    // Placeholder with only the server id set. Failure messages use it until some cluster matches
    // a license, after which the matched license stays in this var for later clusters' failure
    // messages.
    var license = AnyLicense(server.id, "", "", "", "", "", "")
    // Starts as null so the finally block can tell whether a connection object was ever created.
    var vsanHealthConnection: VsanHealthConnection = null

    try {
      vsanHealthConnection = new VsanHealthConnection()
      vsanHealthConnection.setUrl(s"https://${server.host}/sdk")
      vsanHealthConnection.setUsername(server.userName)
      vsanHealthConnection.setPassword(server.password)
      vsanHealthConnection.connect()

      val vsanVcClusterConfigSystem = vsanHealthConnection.getVsanVcClusterConfigServiceInstanceReference
      val vsanStretchedClusterSystem = vsanHealthConnection.getVsanStretchedClusterServiceInstanceReference
      val vsanDiskManagementSystem = vsanHealthConnection.getVsanVcDiskMgrServiceInstanceReference

      var startTime = System.currentTimeMillis
      // 1. Get the map with the target ManagedObjectReferences.
      getClusters(vsanHealthConnection)
      // 2. Filter out the clusters without enabled vSAN on them.
      filterEnabledvSanClusters(vsanHealthConnection)
      logDebug("VSAN: Connected to vSAN instance: " + server.host)
      logDebug("VSAN: Getting clusters took: " + (System.currentTimeMillis - startTime) + " ms")

      logDebug("VSAN: Count of the clusters with enabled VSAN for VC: " + server.host
        + " are : " + tgtMoref.size + ", cluster names are: "
        + tgtMoref.keySet.mkString(", "))

      // 3. Send the names of the clusters with enabled vSAN.
      ServiceSender.send(new CheckDisabledVsan(server.id, tgtMoref.keySet + new String("")))

      // 4. For the rest of the clusters get the used capacity.

      // 5. Check if the cluster is stretched, using vSAN method
      tgtMoref.foreach(vcc => {
        try {
          var startTime2 = System.currentTimeMillis
          val healthPort = vsanHealthConnection.getVsanHealthPort
          val vsanConfigInfo = healthPort.vsanClusterGetConfig(
            vsanVcClusterConfigSystem,
            VsanUtil.convertToHealthMoRef(vcc._2)
          )

          val deDupEnabled = vsanConfigInfo.getDataEfficiencyConfig.isDedupEnabled
          val vsanStretchedClusterWitnessNodes = healthPort.vsanVcGetWitnessHosts(
            vsanStretchedClusterSystem,
            VsanUtil.convertToHealthMoRef(vcc._2)
          )

          // A cluster counts as stretched as soon as it reports at least one witness host.
          val stretchedClusterEnabled = vsanStretchedClusterWitnessNodes.size > 0
          // The byte count is divided by 1048576 with integer division, so 1572864 bytes becomes
          // 1. With dedup on, the physical used capacity is taken; otherwise the used bytes from
          // the space overview are taken.
          val usedCapacity: Long =
            if (deDupEnabled) {
              val diskState = healthPort.queryClusterDataEfficiencyCapacityState(
                vsanDiskManagementSystem,
                VsanUtil.convertToHealthMoRef(vcc._2))

              diskState.getPhysicalCapacityUsed() / (1024 * 1024)
            } else {
              val vsanSpaceUsage = healthPort.vsanQuerySpaceUsage(
                vsanHealthConnection.getVsanSpaceReportServiceInstanceReference,
                VsanUtil.convertToHealthMoRef(vcc._2)
              )
              vsanSpaceUsage.getSpaceOverview.getUsedB / (1024 * 1024)
            }

          // SaveVsan is sent only when a license's entityDisplayName equals the cluster name,
          // ignoring case. With no licenses, or no match, this cluster sends nothing on success.
          if (licenses.nonEmpty) {
            val lic = licenses.find(license => {
              license.entityDisplayName.equalsIgnoreCase(vcc._1)
            })
            if (lic.isDefined) {
              license = lic.get

              ServiceSender.send(
                SaveVsan(server.id, vcc._1, usedCapacity, license, deDupEnabled, stretchedClusterEnabled, now)
              )
            }
          }
          logDebug("VSAN: Collecting vSAN data took: " + (System.currentTimeMillis - startTime2) + " ms. Sending SaveVsan command.")
        } catch {
          // A failure for one cluster is caught here, so the loop goes on with the others; it is
          // recorded as capacity -1 with dedup and stretch false.
          case e: Exception =>
            logWarn(s"$collectTime - Cluster " + vcc._1 + " of vCenter " + server.host + " is not vSAN enabled. Reason: ", e)
            ServiceSender.send(
              SaveVsan(server.id, vcc._1, -1, license, deDup = false, stretchCluster = false, now)
            )
        }
      })

    } catch {
      // Reached when connecting, listing or filtering fails, or when an exception escapes the
      // loop. A single "all" entry with -1 is recorded for the whole server.
      case e: Exception =>
        logNoVsanError(server, now, license, e)
    } finally {
      // The connection is null if the constructor threw, and then there is nothing to disconnect.
      vsanHealthConnection match {
        case healthConnection if healthConnection ne null => healthConnection.disconnect()
        case _ =>
      }
      tgtMoref.clear()
    }

  }

  private def logNoVsanError(server: VcServerT, now: Timestamp, license: AnyLicense, e: Exception): Unit = {
    // The stack trace is logged only when debug logging is on; the message and the "all" SaveVsan
    // are the same either way.
    if (logger.isDebugEnabled) {
      logInfo(s"vCenter ${server.host} does not have any clusters to collect vSAN usage from.", e)
    } else {
      logInfo(s"vCenter ${server.host} does not have any clusters to collect vSAN usage from.")
    }
    ServiceSender.send(SaveVsan(server.id, "all", -1, license, deDup = false, stretchCluster = false, now))
  }

  /**
   * Builds a recursive container view from the root folder, so objects of morefType are found at
   * any depth. It asks only for their name property and keeps fetching pages until the collector
   * returns no token.
   */
  def inContainerByType(conn: VsanHealthConnection, morefType: String, retrieveOptions: RetrieveOptions): Unit = {
    val serviceContent = conn.getServiceContent
    val vimPort = conn.getVimPort
    val viewManager = serviceContent.getViewManager
    val containerView = vimPort.createContainerView(
      viewManager,
      serviceContent.getRootFolder,
      java.util.Arrays.asList(morefType),
      true
    )

    val vsanTraversalSpecBuilder = new TraversalSpecBuilder
    val vsanPropertyFilterSpec = new PropertyFilterSpec
    vsanPropertyFilterSpec.getPropSet.add(
      new PropertySpec {
        setAll(false)
        getPathSet.add("name")
        setType(morefType)
      }
    )

    vsanPropertyFilterSpec.getObjectSet.add(
      new ObjectSpec {
        setObj(containerView)
        // Skip leaves the view object itself out of the results, so only the objects it contains
        // are returned.
        setSkip(true)
        getSelectSet.add(
          vsanTraversalSpecBuilder.create("view", "view", "ContainerView"))
      }
    )

    var rslts = vimPort.retrievePropertiesEx(
      serviceContent.getPropertyCollector,
      java.util.Arrays.asList(vsanPropertyFilterSpec),
      retrieveOptions
    )

    var token: String = populate(rslts)
    // A null or empty token means the last page has been read.
    while (token != null && !token.isEmpty) {
      rslts = vimPort.continueRetrievePropertiesEx(serviceContent.getPropertyCollector, token)
      token = populate(rslts)
    }
  }

  /**
   * Adds each returned object to tgtMoref and returns the page's continuation token, or null when
   * there are no results.
   */
  private def populate(rslts: RetrieveResult): String = {
    var token: String = null
    if (rslts != null) {
      token = rslts.getToken
      rslts.getObjects.foreach((oc: ObjectContent) => {
        var entityNm: String = null
        // Only "name" is requested, so at most one property is expected. If an object has none, it
        // is stored under a null key.
        oc.getPropSet.foreach((dp: DynamicProperty) => entityNm = dp.getVal.asInstanceOf[String])
        tgtMoref += entityNm -> oc.getObj
      })
    }
    token
  }

  def getClusters(conn: VsanHealthConnection): Unit = {
    // No maximum object count is set, so the page size is left to the server.
    val retrieveOptions = new RetrieveOptions
    inContainerByType(conn, "ClusterComputeResource", retrieveOptions)
  }
}
