package com.vmware.usgmtr.collect.vc

import javax.xml.ws.soap.SOAPFaultException

import scala.collection.JavaConverters._

import com.vmware.cloud.usgmtr.apimsg.VcServerT
import com.vmware.cloud.usgmtr.collect.vc.{PropertiesRetriever, VCenterConnector}
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.vim25.{ArrayOfManagedObjectReference, ManagedObjectReference}

/**
 * NSX's view of a vCenter: names of networks, and the VMs (by moId) on a network or port group, or
 * in a cluster, datacenter, resource pool or vApp. Logs in when built; release logs out.
 */
class VCenterBrowser(host: String, port: Int, userName: String, password: String) extends Loggable {
  private val conn = new VCenterConnector(VcServerT(0, "", "", "", host, port, userName, password, 0, None), false)
  conn.logIn()

  private def ref(moType: String, moId: String) = {
    val r = new ManagedObjectReference()
    r.setType(moType)
    r.setValue(moId)
    r
  }

  private def network(moId: String) =
    ref(if (moId.startsWith("dvportgroup-")) "DistributedVirtualPortgroup" else "Network", moId)

  /**
   * A property of an object; specType is the type the object is asked for as (a port group is a Network).
   * None also when the vCenter refuses the object (one it does not have).
   */
  private def property(mo: ManagedObjectReference, name: String, specType: String = "Network"): Option[AnyRef] =
    try PropertiesRetriever.getProperties(conn.vimPort, conn.serviceContent.getPropertyCollector, mo, Seq(name), specType, None)
      .get(mo.getValue).flatMap(_.propertiesMap.get(name))
    catch { case _: SOAPFaultException => None }

  private def moIds(refs: Option[AnyRef]): java.util.List[String] =
    refs.toSeq.flatMap(_.asInstanceOf[ArrayOfManagedObjectReference].getManagedObjectReference.asScala.map(_.getValue)).asJava

  /** The VMs anywhere below a container (recursively), through a container view. */
  private def vmsIn(moType: String, moId: String): java.util.List[String] = {
    val sc = conn.serviceContent
    val view = conn.vimPort.createContainerView(sc.getViewManager, ref(moType, moId), List("VirtualMachine").asJava, true)
    try moIds(property(view, "view", "ContainerView"))
    finally conn.vimPort.destroyView(view)
  }

  /** The network's name, or its moId when the vCenter has none of that id. */
  def getNetworkName(moId: String): String = property(network(moId), "name").map(_.toString).getOrElse(moId)

  def getVmsForNetwork(moId: String): java.util.List[String] = moIds(property(network(moId), "vm"))

  def getVmsForCluster(moId: String): java.util.List[String] = vmsIn("ClusterComputeResource", moId)

  def getVmsForDC(moId: String): java.util.List[String] = vmsIn("Datacenter", moId)

  def getVmsForResourcePool(moId: String): java.util.List[String] = vmsIn("ResourcePool", moId)

  def getVmsForVirtualApp(moId: String): java.util.List[String] = vmsIn("VirtualApp", moId)

  def release(): Unit = conn.logOut()
}
