package com.vmware.cloud.usgmtr.collect.srm

import java.text.NumberFormat

import com.vmware.cloud.usgmtr.apimsg.VcServerT
import com.vmware.cloud.usgmtr.collect.mngobj._
import com.vmware.cloud.usgmtr.collect.vc.PropertiesRetriever.viewToObjectTraversalSpec
import com.vmware.cloud.usgmtr.collect.vc.{PropertiesRetriever, VCenterConnector}
import com.vmware.cloud.usgmtr.commons.RuntimeUtil.heap

import scala.collection.JavaConversions._

import scalaz.Scalaz._

case class VCenterSrmCollector(vcServer: VcServerT) extends VCenterConnector(vcServer, false) {

  private lazy val propCollector = serviceContent.getPropertyCollector
  private lazy val rootFolder = serviceContent.getRootFolder
  private lazy val viewManager = serviceContent.getViewManager

  def collectShortVmInfo: Seq[ShortVirtualMachine] = {
    properties(ShortVirtualMachine, Some("VirtualMachine")).map { case (k, v) => ShortVirtualMachine(k, v) }.toSeq
  }

  /**
    * Collects all properties of a given managed object type using a container view
    *
    * @param mobj managed object def
    * @param classname optional EVDATIX class name; mobj.classname is used when absent
    * @return map keyed by managed object moid and having a map of its properties as value
    */
  private def properties(mobj: ManagedObject, classname: Option[String] = None): Map[String, PropertiesRetriever.Properties] = {
    // Scalaz `|` falls back to mobj.classname when no class name is passed.
    val managedObjectName = classname | mobj.classname
    val start = System.currentTimeMillis
    logInfo(s"Fetching ${managedObjectName}s from ${vcServer.host}")
    // The view is recursive from the root folder, so objects inside nested folders and datacenters
    // are included too.
    val containerView = vimPort.createContainerView(viewManager, rootFolder, List[String](managedObjectName), true)
    val properties = try {
      PropertiesRetriever.getProperties(vimPort, propCollector, containerView, mobj.names, managedObjectName,
        Some(viewToObjectTraversalSpec))
    } finally {
      // The view is destroyed only after retrieval, because the traversal spec walks it. A failure
      // here is only logged, so the fetched properties are still returned.
      try {
        vimPort.destroyView(containerView)
      }
      catch {
        case e: Exception => logWarn("Error in vimPort.destroyView(containerView)", e)
      }
    }

    // Plural suffix for the log: 1 gives "VirtualMachine", while 0 or 3 give "VirtualMachines".
    val pl = if (properties.size == 1) "" else "s"
    // Elapsed time is formatted for the locale, e.g. 12345 becomes "12,345" in an English locale.
    val ms = NumberFormat.getInstance().format(System.currentTimeMillis - start)
    logInfo(s"Fetched ${properties.size} $managedObjectName$pl in $ms ms; ${heap()}")
    properties
  }
}
