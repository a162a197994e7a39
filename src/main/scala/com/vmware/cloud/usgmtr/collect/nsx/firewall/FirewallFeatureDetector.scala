/*
 * Computes the set of VMs that enabled NSX distributed-firewall rules reach, minus the firewall
 * exclusion list. findAffectedVMs blocks on two NSX REST calls: the firewall config, then the
 * exclude list. It pulls each valid source and destination out of the enabled rules as a
 * RuleEndpoint. It then hands each endpoint to a handler chosen by its type, with IP-type
 * endpoints resolved together in one batch. Any failed call aborts the method with an exception
 * instead of returning a partial result.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall

import com.vmware.cloud.usgmtr.apimsg.{NsxServerT, VcServerT}
import com.vmware.cloud.usgmtr.collect.nsx.NsxTopology
import com.vmware.cloud.usgmtr.collect.nsx.firewall.handler._
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.commons.UmHttp.Http
import com.vmware.usgmtr.collect.vc.VCenterBrowser
import dispatch._

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.concurrent.ExecutionContext.Implicits.global

class FirewallFeatureDetector(nsxServer: NsxServerT, vcServer: VcServerT, topology: NsxTopology)
  extends Loggable {

  /**
   * Pretty-prints XML responses at width 120 with indent 2, used only for debug logging.
   */
  private val printer = new scala.xml.PrettyPrinter(120, 2)

  def findAffectedVMs(vcBrowser: VCenterBrowser) : Seq[String] = {
    // A set, so a VM reached by several rules or endpoints appears once; the returned order is
    // unspecified.
    val result = mutable.Set[String]()

    // all Source/Destination endpoints found in DFW rules
    val ruleEndpoints = ListBuffer[RuleEndpoint]()

    val urlFW = s"https://${nsxServer.host}:${nsxServer.port}/api/4.0/firewall/globalroot-0/config"
    logInfo("Calling URL " + urlFW)
    var dfwResp: scala.xml.Elem = null
    val req = url(urlFW).as_!(nsxServer.userName, nsxServer.password)
    // either.apply() blocks until the call finishes; OK turns a non-2xx status into Left as well
    // as transport errors.
    Http(req.OK(as.xml.Elem)).either.apply() match {
      case Right(resp) =>
        logDebug(printer.format(resp))
        dfwResp = resp

        // also get the exclusion list so that you can remove those VMs from the list of affected VMs
        val urlExclFW = s"https://${nsxServer.host}:${nsxServer.port}/api/2.1/app/excludelist"
        logInfo("Calling URL " + urlExclFW)
        var dfwExclResp: scala.xml.Elem = null
        val reqExcl = url(urlExclFW).as_!(nsxServer.userName, nsxServer.password)
        // The exclude list is fetched before any rule is processed, so its failure aborts the
        // whole method.
        Http(reqExcl.OK(as.xml.Elem)).either.apply() match {
          case Right(resp) =>
            logDebug(printer.format(resp))
            dfwExclResp = resp
          case Left(t) =>
            logError("NSX Exclusion list request failed!")
            throw new Exception("NSX API call failed. URL:" + urlFW)
        }


        if (dfwResp == null)
          return Seq()

        // Keys are the <type> text of an endpoint; endpoints whose type has no key here are
        // silently ignored.
        val ruleHandlers: Map[String, RuleEndpointHandler] = Map(
          "SecurityGroup" -> new SecurityGroupHandler(nsxServer, vcServer),
          "VirtualApp" -> new VirtualAppHandler(nsxServer, vcServer, vcBrowser),
          "IPSet" -> new IpSetsHandler(nsxServer, vcServer),
          "Ipv4Address" -> new IpSetsHandler(nsxServer, vcServer),
          "Ipv6Address" -> new IpSetsHandler(nsxServer, vcServer),
          "VirtualWire" -> new LogicalSwitchHandler(nsxServer, vcServer, topology),
          "ClusterComputeResource" -> new ClusterComputeResourceHandler(nsxServer, vcServer, vcBrowser),
          "Datacenter" -> new DataCenterResourceHandler(nsxServer, vcServer, vcBrowser),
          "DistributedVirtualPortgroup" -> new DistributedVirtualPortgroupResourceHandler(nsxServer, vcServer, vcBrowser),
          "Network" -> new NetworkResourceHandler(nsxServer, vcServer, vcBrowser),
          "ResourcePool" -> new ResourcePoolResourceHandler(nsxServer, vcServer, vcBrowser),
          "VirtualMachine" -> new VirtualMachineResourceHandler(nsxServer, vcServer),
          "Vnic" -> new VnicResourceHandler(nsxServer, vcServer),
          "MACSet" -> new MACSetResourceHandler(nsxServer, vcServer)
        )

        /* get a list of all enabled rules => @disabled = false */
        val rules = (dfwResp \\ "rule").filter(node => {
          // A rule without a disabled attribute is skipped too, not only rules with
          // disabled="true".
          node.attribute("disabled").exists(p => p.text == "false")
        })
        /*
         * loop through all enabled rules. Within each rule, find all source/destination
         * to find all VM ids or VM names affected by the Firewall rules.
         *
         * Sample Source/Destination XML:
         *
         *     <sources excluded="false">
         *      <source>
         *       <id>securitygroup-6</id>
         *       <name>Engineering</name>
         *       <type>SecurityGroup</type>
         *       <isValid>true</isValid>
         *      </source>
         *     </sources>
         */
        rules.foreach(rule => {
          (rule \\ "source" ++ rule \\ "destination").foreach(source => {
            // Compared case-insensitively; an endpoint with no isValid element is dropped.
            val valid = (source \\ "isValid").map(node => node.text).filter(p => p.equalsIgnoreCase("true"))
            if (valid.nonEmpty) {
              // A missing type, name or value child gives an empty string rather than failing.
              ruleEndpoints += new RuleEndpoint((source \\ "type").text, (source \\ "name").text, (source \\ "value").text)
            }
          })
        })

        ruleEndpoints.foreach(endpoint =>
          ruleHandlers.get(endpoint.endpointType).foreach(ruleHandler => {
            // IPSet, Ipv4Address and Ipv6Address all map to IpSetsHandler and are skipped here,
            // e.g. an Ipv4Address source is resolved only by the batch call below.
            if (!ruleHandler.isInstanceOf[IpSetsHandler]) {
              result ++= ruleHandler.getAllVMsPerEndpoint(endpoint)
            }
          }))
        // Receives every collected endpoint, not just IP types, and resolves the IP-based ones in
        // one pass.
        result ++= ruleHandlers.get("IPSet").get.asInstanceOf[IpSetsHandler].getAllVMsPerEndpoints(ruleEndpoints)

        // finally, remove VMs that are excluded

        if (dfwExclResp != null) {
          (dfwExclResp \\ "excludeMember" \\ "member" \ "objectId").foreach(x => result -= x.text)
        }

      case Left(t) =>
        logError("Metering of distributed firewall usage failed!")
        throw new Exception("NSX API call failed. URL:" + urlFW)
    }
    result.toSeq
  }


}
