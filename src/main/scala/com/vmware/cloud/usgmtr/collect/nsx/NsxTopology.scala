/*
 * Builds an in-memory graph of NSX edges, logical switches and the VMs on their port groups, and
 * works out the highest NSX license level and feature set each VM reaches through that graph.
 * Edges are parsed from XML by addEdgeInfo and switches by createSwitches. createConnectedVMs then
 * asks vCenter which VMs sit on the collected port groups, so it must run after both. The
 * update*LicenseLevel methods raise levels on individual nodes. getLicenseForVM and generateInfo
 * walk the graph to combine those levels and features, and generateInfo also renders a readable
 * report.
 */
package com.vmware.cloud.usgmtr.collect.nsx

import com.vmware.cloud.usgmtr.apimsg.VcServerT
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.schema.UmSchema
import com.vmware.usgmtr.collect.vc.VCenterBrowser
import org.squeryl.PrimitiveTypeMode._

import scala.xml.Node
import scala.collection.mutable
import scala.collection.JavaConverters._

class NsxTopology extends Loggable {

  import NsxTopology._

  /**
   * Level and feature holder shared by edges, switches and VMs. updateLicenseLevel only moves the
   * level upward by calcMaxLicense's ranking, so once a node is Enterprise, a later Base update
   * leaves it Enterprise; features only accumulate.
   */
  class NsxLicenseLevel(var licenseLevel: Int, var features: Set[String]) {
    val detectedFeatures: mutable.Set[String] = mutable.Set[String](features.toSeq: _*)
    def updateLicenseLevel( newLevel : Int, feature : String ) : Unit = {
      detectedFeatures += feature
      licenseLevel = calcMaxLicense(newLevel, licenseLevel)
    }
  }

  /**
   * Edges and switches start at Base with a "Base" feature, while VMs start at None with no
   * features, so a VM reachable from any edge or switch is at least Base.
   */
  class EdgeInfo(val id: String, val vmId: String) extends NsxLicenseLevel( LICENSE_LEVEL_BASE, Set[String]("Base") ){
    val uplinkPortGroupsId : mutable.ListBuffer[String] = mutable.ListBuffer[String]()
    val providedPortGroupsId: mutable.ListBuffer[String] = mutable.ListBuffer[String]()

    def addUplinkPortGroup( pg: String ): Unit = {
      uplinkPortGroupsId += pg
    }

    def addProvidedPortGroup( pg: String ): Unit = {
      providedPortGroupsId += pg
    }
  }

  class SwitchInfo(val id: String, val providedPortGroupsId: mutable.Set[String]) extends NsxLicenseLevel( LICENSE_LEVEL_BASE, Set[String]( "Base") )

  class VmInfo(val moId: String) extends NsxLicenseLevel(LICENSE_LEVEL_NONE, Set[String]() ) {
    val portGroupsId : mutable.ListBuffer[String] = mutable.ListBuffer[String]()

    def addPortGroup(pg: String): Unit = {
      portGroupsId += pg
    }
  }

  /**
   * Several edges may provide the same port group, hence a Seq per key; a switch backing maps to a
   * single switch, and a later switch with the same backing replaces the earlier one.
   */
  private val edgesByProvidedPortGroup: mutable.Map[String, Seq[EdgeInfo]] = mutable.Map[String, Seq[EdgeInfo]]()
  private val edgesById: mutable.Map[String, EdgeInfo] = mutable.Map[String, EdgeInfo]()
  private val switchesByProvidedPortGroup: mutable.Map[String, SwitchInfo] = mutable.Map[String, SwitchInfo]()
  private val switchesById: mutable.Map[String, SwitchInfo] = mutable.Map[String, SwitchInfo]()
  private val vmsById: mutable.Map[String, VmInfo] = mutable.Map[String, VmInfo]()

  /**
   * Always returns Some: an unknown VM yields Some(None level). The caller's features set is
   * mutated in place with everything found on the VM and along every reachable path.
   */
  def getLicenseForVM( vmId : String, features : mutable.Set[String] ) : Option[Int] = {
    vmsById.get(vmId) match {
      case Some(vmInfo) => {
        logTrace(s"NsxTopology::getLicenseForVM for vmId=$vmId, portGroipId=${vmInfo.portGroupsId} Node license is ${vmInfo.licenseLevel}")
        var resLicense: Int = vmInfo.licenseLevel
        features ++= vmInfo.detectedFeatures
        vmInfo.portGroupsId.foreach(pg => {
          resLicense = calcMaxLicense(resLicense, getLicenseForPortGroup(pg, features))
        })
        Some( resLicense )
      }
      case _ => Some(LICENSE_LEVEL_NONE)
    }
  }

  // Walks from the port group through switches and edge uplinks, keeping the highest license found
  private def getLicenseForPortGroup( pgId : String, features : mutable.Set[String] ) : Int = {
    logTrace(s"Calling NsxTopology::getLicenseForPortGroup for pgId=$pgId")
    val pgToProcess = mutable.Queue[String]()
    val pgAlreadyProcessed: mutable.Set[String] = mutable.Set[String]()
    var license: Int = LICENSE_LEVEL_NONE

    pgToProcess += pgId
    while( pgToProcess.nonEmpty ){
      val portGroipId = pgToProcess.dequeue()
      // The visited set stops loops between edges whose uplinks lead back to port groups already
      // seen.
      if(!pgAlreadyProcessed.contains(portGroipId)) {
        pgAlreadyProcessed.add(portGroipId)
        switchesByProvidedPortGroup.get(portGroipId) match {
          case Some(info) => {
            logTrace(s"NsxTopology::getLicenseForPortGroup for portGroipId=$portGroipId switch.id=${info.id} Node license is ${info.licenseLevel}")
            features ++= info.detectedFeatures
            license = calcMaxLicense(license, info.licenseLevel)
            pgToProcess += info.id
          }
          case _ =>
        }
        edgesByProvidedPortGroup.get(portGroipId) match {
          case Some(edgeSeq) =>
            edgeSeq.foreach(edge => {
              logTrace(s"NsxTopology::getLicenseForPortGroup for portGroipId=$portGroipId edge.id=${edge.id} Node license is ${edge.licenseLevel}")
              features ++= edge.detectedFeatures
              license = calcMaxLicense(license, edge.licenseLevel)
              pgToProcess ++= edge.uplinkPortGroupsId
            })
          case _ =>
        }
      }
    }
    logTrace(s"Finish NsxTopology::getLicenseForPortGroup for pgId=$pgId with result license=$license")
    license
  }

  /**
   * Reading an edge whose id already exists replaces its edgesById entry. The per-port-group
   * sequences still append, so they can hold both the old and the new EdgeInfo.
   */
  def addEdgeInfo( nsxEdge : Node ): Unit ={
    val id = (nsxEdge \ "id").text
    val vmId = (nsxEdge \ "appliances" \ "appliance" \ "vmId").text
    val ei = new EdgeInfo(id, vmId)
    edgesById.put(id, ei)

    mapMoref2Name(id, (nsxEdge \ "name").text )

    (nsxEdge \\ "vnic").foreach(vnic => {
      // Subinterfaces are only read under connected vnics; a disconnected trunk vnic hides all of
      // its logical-switch subinterfaces.
      if( (vnic \ "isConnected").text == "true" ){
        val pgName = (vnic \ "portgroupName").text
        val pgId = (vnic \ "portgroupId").text
        // Unlike the interface loop below, vnics with an empty portgroupId are skipped entirely,
        // including name mapping.
        if( pgId.length > 0){
          if((vnic \ "type").text == "uplink" ){
            ei.addUplinkPortGroup(pgId)
          }
          else{
            ei.addProvidedPortGroup(pgId)
            edgesByProvidedPortGroup.put(pgId, edgesByProvidedPortGroup.getOrElse(pgId, Seq()) :+ ei)
          }
          mapMoref2Name(pgId, pgName)
        }
        (vnic \\ "subInterface").foreach(subInt => {
          if( (subInt \ "isConnected").text == "true" ) {
            val pgName = (subInt \ "logicalSwitchName").text
            val pgId = (subInt \ "logicalSwitchId").text
            if( pgId.length > 0) {
              ei.addProvidedPortGroup(pgId)
              edgesByProvidedPortGroup.put(pgId, edgesByProvidedPortGroup.getOrElse(pgId, Seq()) :+ ei)
              mapMoref2Name(pgId, pgName)
            }
          }
        })
      }

    })
    (nsxEdge \\ "interface").foreach( node =>{
      if( (node \ "isConnected").text == "true" ){
        val pgName = (node \ "connectedToName").text
        val pgId = (node \ "connectedToId").text
        if( (node \ "type").text == "uplink" ){
          ei.addUplinkPortGroup(pgId)
        }
        else{
          ei.addProvidedPortGroup(pgId)
          edgesByProvidedPortGroup.put(pgId, edgesByProvidedPortGroup.getOrElse(pgId, Seq()) :+ ei)
        }
        mapMoref2Name(pgId, pgName)
      }
    })
  }

  def createSwitches(nsxSwitchList: Node, vcBrowser : VCenterBrowser): Unit = {

    val switchList = nsxSwitchList \\ "virtualWire"
    switchList.foreach(node => {
      val id = (node \ "objectId").text
      mapMoref2Name(id, (node \ "name").text)
      // Reuses a SwitchInfo that updateSwitchLicenseLevel may already have created, so license
      // levels set before the switch list was loaded survive.
      val switchInfo = switchesById.get(id).getOrElse(new SwitchInfo(id, mutable.Set[String]()) )
      switchesById.put(id, switchInfo)
      var backingList = node \\ "vdsContextWithBacking"
      backingList.foreach( backing => {
        // The backing value is the vCenter port-group moref. Mapping it to the switch is what lets
        // a VM's port group reach the switch during the license walk.
        val backingValue= (backing \\ "backingValue").text
        mapMoref2Name(backingValue, vcBrowser.getNetworkName(backingValue))
        switchInfo.providedPortGroupsId += backingValue
        switchesByProvidedPortGroup.put(backingValue, switchInfo)
      })
    })
  }

  /**
   * Only port groups provided by edges or switches are queried. Uplink-only port groups contribute
   * no VMs, and a VM found on several port groups gets each added to one VmInfo.
   */
  def createConnectedVMs( vcBrowser : VCenterBrowser ): Unit = {
    val PortGroups = mutable.Set[String]()
    edgesById.values.foreach( edge => { PortGroups ++= edge.providedPortGroupsId } )
    switchesById.values.foreach( switchInfo => { PortGroups ++= switchInfo.providedPortGroupsId } )
    PortGroups.foreach(pg => {
      vcBrowser.getVmsForNetwork(pg).asScala.foreach(vm =>{
        vmsById.get(vm) match {
          case Some(vmInfo) => { vmInfo.addPortGroup(pg) }
          case None => {
            val vi = new VmInfo(vm)
            vi.addPortGroup(pg)
            vmsById.put(vm, vi)
          }
        }
      })
    } )

    //Exclude edges VMs
    edgesById.foreach(ei => vmsById.remove(ei._2.vmId))
  }

  def updateEdgeLicenseLevel( edgeId : String, licenseLevel : Int, feature : String ): Unit = {
    edgesById.get(edgeId) match {
      case Some(edge) => edge.updateLicenseLevel(licenseLevel, feature)
      case _ => logWarn(s"Unable to find edgeId=$edgeId in NSX topology")
    }
  }

  /**
   * Unlike edges, an unknown switch is created rather than ignored, so a later createSwitches call
   * can attach backings to it.
   */
  def updateSwitchLicenseLevel( switchId : String, licenseLevel : Int, feature : String ): Unit = {
    switchesById.get(switchId) match {
      case Some(switchInfo) => switchInfo.updateLicenseLevel(licenseLevel, feature)
      case _ => {
        val si = new SwitchInfo(switchId, mutable.Set[String]())
        switchesById.put(switchId, si)
        si.updateLicenseLevel(licenseLevel, feature)
        logWarn(s"Unable to find switchId=$switchId in NSX topology")
      }
    }
  }

  /**
   * Creates the VM entry if absent. If this runs before createConnectedVMs, that method adds port
   * groups to the same object, keeping the level set here.
   */
  def updateVmLicenseLevel( vmId : String, licenseLevel: Int, feature : String ): Unit={
    vmsById.get(vmId) match {
      case Some(vmInfo) => vmInfo.updateLicenseLevel(licenseLevel, feature)
      case None => {
        val vmInf = new VmInfo(vmId)
        vmInf.updateLicenseLevel(licenseLevel, feature)
        vmsById.put(vmId, vmInf)
      }
    }
  }

  private val mofer2name: mutable.Map[String, String] = mutable.Map[String, String]()

  /**
   * Comma-joined in the mutable set's iteration order, so the order is not stable between runs; an
   * empty set gives "None".
   */
  def features2String( detectedFeatures: mutable.Set[String]): String = {
    if(detectedFeatures.isEmpty)
      return "None"
    val sb = new StringBuilder()
    detectedFeatures.foreach(f => {
      if( sb.nonEmpty)
        sb.append(",")
      sb.append(f)
    })
    sb.toString()
  }

  /**
   * The literal 0 is LICENSE_LEVEL_NONE; any value outside the four levels renders as "?".
   */
  def licenseToString( license : Int ): String = license match { case 0 => "None"
    case LICENSE_LEVEL_ENTERPRISE => "Ent"
    case LICENSE_LEVEL_ADVANCED => "Adv"
    case LICENSE_LEVEL_BASE => "Base"
    case _ => "?"
  }

  def mapMoref2Name(moref : String, name : String ): Unit = {
    mofer2name.put(moref, name)
  }

  /**
   * Runs a Squeryl query inside its own transaction to name this vCenter's VMs, then prints edges,
   * switches and VMs with "moref(name)" where a name is known. Each VM's license is recomputed
   * here through the full graph walk.
   */
  def generateInfo( vcServer : VcServerT ): String = {
    // Load the names of this vCenter's VMs
    transaction {
      val vmsList = UmSchema.vms.where(vm => vm.vcServerId === vcServer.id)
      vmsList foreach (ii => {
        mapMoref2Name(ii.moId, ii.vcName)
      })
    }

    val sb = new StringBuilder()
    def getObjNameByMoref(moref: String): String = {
      mofer2name.get(moref) match {
        case Some(name) => s"$moref($name)"
        case None => moref
      }
    }

    sb.append("Edges:")
    edgesById.foreach(ei => {
      sb.append(s"\n   edge:${getObjNameByMoref(ei._2.id)} at vm=${getObjNameByMoref(ei._2.vmId)} provide PortGroups: ")
        ei._2.providedPortGroupsId.foreach(pg => sb.append(getObjNameByMoref(pg)).append(" "))
      sb.append(" uplink PortGroups: ")
        ei._2.uplinkPortGroupsId.foreach(pg => sb.append(getObjNameByMoref(pg)).append(" "))
        sb.append(" Node features:").append(features2String(ei._2.detectedFeatures))
    })

    sb.append("\nSwitches:")
    switchesById.foreach(si => {
      sb.append(s"\n   Switch:${getObjNameByMoref(si._2.id)} provide PortGroups: ")
      si._2.providedPortGroupsId.foreach(pg => sb.append(getObjNameByMoref(pg)).append(" "))
      sb.append(" Node features:").append(features2String(si._2.detectedFeatures))
    })

    sb.append("\nVMs:")
    vmsById.foreach(vi => {
      sb.append(s"\n   vmId:${getObjNameByMoref(vi._1)} connected to PortGroups: ")
      vi._2.portGroupsId.foreach(pg => sb.append(getObjNameByMoref(pg)).append(" "))
      val vmFeatures = mutable.Set[String]()
      val license = getLicenseForVM(vi._2.moId, vmFeatures ) match {case Some(license) => license case _ => -1 }
      sb.append(s" with License=${licenseToString(license)} Features:${features2String(vmFeatures)}")
    })
    sb.append("\n")
    sb.toString
  }
}

object NsxTopology{
  /**
   * Numbers rank in reverse: 1 is the highest level and 3 the lowest above None, so numeric
   * comparison of levels gives the wrong answer.
   */
  final val LICENSE_LEVEL_NONE:Int = 0
  final val LICENSE_LEVEL_BASE:Int = 3
  final val LICENSE_LEVEL_ADVANCED:Int = 2
  final val LICENSE_LEVEL_ENTERPRISE:Int = 1

  /**
   * Calculate most advanced license
   * @param l1 first license
   * @param l2 second license
   * @return most advance license
   */
  def calcMaxLicense(l1:Int, l2:Int):Int = {
    // Picks by priority rather than numeric size, e.g. calcMaxLicense(3, 2) returns 2 (Advanced).
    // Values outside the four constants count as None.
    if( l1 == LICENSE_LEVEL_ENTERPRISE || l2 == LICENSE_LEVEL_ENTERPRISE )
      return LICENSE_LEVEL_ENTERPRISE
    if( l1 == LICENSE_LEVEL_ADVANCED || l2 == LICENSE_LEVEL_ADVANCED )
      return LICENSE_LEVEL_ADVANCED
    if( l1 == LICENSE_LEVEL_BASE || l2 == LICENSE_LEVEL_BASE )
      return LICENSE_LEVEL_BASE
    LICENSE_LEVEL_NONE
  }
}
