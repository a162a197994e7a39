/*
 * Resolves NSX firewall rule endpoints that name IP sets into the managed-object IDs of VMs whose
 * IPv4 addresses fall inside those sets. getAllVMsPerEndpoints fetches the IP sets of the NSX
 * manager's global scope as XML and keeps those whose objectId matches an endpoint value. It
 * passes each of their address entries to handleIpSetEntry, which tests it as a range, CIDR subnet
 * or single address against the vCenter's VMs from getVms. Matches gather in sets, so a VM matched
 * several times is reported once.
 */
package com.vmware.cloud.usgmtr.collect.nsx.firewall.handler

import scala.collection.mutable
import scala.concurrent.ExecutionContext.Implicits.global

import org.squeryl.PrimitiveTypeMode.__thisDsl
import org.squeryl.PrimitiveTypeMode.int2ScalarInt
import org.squeryl.PrimitiveTypeMode.transaction

import com.google.common.net.InetAddresses
import com.vmware.cloud.usgmtr.apimsg.NsxServerT
import com.vmware.cloud.usgmtr.apimsg.VcServerT
import com.vmware.cloud.usgmtr.collect.nsx.firewall.RuleEndpoint
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.commons.UmHttp
import com.vmware.cloud.usgmtr.schema.UmSchema
import com.vmware.cloud.usgmtr.schema.Vm
import com.vmware.cloud.usgmtr.util.IpRangesUtil

import dispatch._

class IpSetsHandler(nsxServer : NsxServerT, vcServer : VcServerT) extends RuleEndpointHandler(nsxServer, vcServer) with Loggable {
  /**
   * Null until getVms first runs; afterwards holds the cached VM list, which this handler never
   * refreshes.
   */
  var vms: Vector[Vm] = null

  /**
   * Queries the VMs whose vcServerId equals this handler's vCenter id inside a Squeryl transaction
   * on the first call only; later calls return the cached vector.
   */
  def getVms(): Vector[Vm] = {
    if (null == vms) {
      transaction {
        vms = UmSchema.vms.where(v => v.vcServerId === vcServer.id).toVector
      }

      if (null == vms) {
        vms = Vector[Vm]() // to prevent repeating "if" condition checks
      }
    }

    vms
  }

  private val printer = new scala.xml.PrettyPrinter(120, 2)
  
  /**
   * Splits the entry on commas and routes each piece by its form: "-" means a range, "/" a subnet,
   * anything else a single address. A failure in one piece is logged, and the other pieces still
   * run.
   */
  private def handleIpSetEntry(ipSetStr: String): mutable.Set[String] = {
    val result = mutable.Set[String]()

    def handleIpRange(ipRange: String) = {
      getVms.foreach(vm => {
        try {
          val intervalEnds = ipRange.split("-")
          // A VM with no address yields one empty string, which the length check skips.
          val ips = vm.ipV4Address.getOrElse("").split(",")

          ips.foreach(ip => {
            if (ip.length > 0 && IpRangesUtil.isIpInRange(ip, intervalEnds(0), intervalEnds(1))) {
              result += vm.moId
            }
          })
        } catch {
          // An exception drops the remaining addresses of this VM only; other VMs are still
          // tested.
          case ex: Exception =>
        }
      })
    }

    def handleSubnet(cidr: String) = {
      def checkIfIpInSubnet(ipString: String): Boolean = {
        try {
          IpRangesUtil.isIpInSubnet(ipString, cidr)
        } catch {
          // An address or CIDR the utility rejects counts as outside the subnet.
          case ex: Exception => false
        }
      }

      getVms.foreach(vm => {
        val ips = vm.ipV4Address.getOrElse("").split(",")

        ips.foreach(ip => {
          if (ip.length > 0 && checkIfIpInSubnet(ip)) {
            result += vm.moId
          }
        })
      })
    }

    def handleSingleIp(ipAddr: String) = {
      // An unparseable piece throws here before any VM is tested, reaching the warning in the loop
      // below.
      val ip = InetAddresses.forString(ipAddr)

      getVms.foreach(vm => {
        try {
          val ips = vm.ipV4Address.getOrElse("").split(",")

          ips.foreach(ipStr => {
            if (ipStr.length > 0 && ip.equals(InetAddresses.forString(ipStr))) {
              result += vm.moId
            }
          })
        } catch {
          case ex: Exception =>
        }
      })
    }

    val ips = ipSetStr.split(",")
    
    ips.foreach(ip => {
      try {
        if (ip.contains("-")) {
          handleIpRange(ip)
        } else if (ip.contains("/")) {
          handleSubnet(ip)
        } else {
          handleSingleIp(ip)
        }
      } catch {
        case ex: Exception => logWarn("Unable to process IPs " + ip, ex)
      }        
    })

    result
  }

  override def getAllVMsPerEndpoint(endpoint: RuleEndpoint): Seq[String] = {
    // Always throws, so callers must pass all endpoints at once to getAllVMsPerEndpoints.
    throw new RuntimeException("Deprecated! Use getAllVMsPerEndpoints() instead!")
  }

  def getAllVMsPerEndpoints(endpoints: Seq[RuleEndpoint]): Seq[String] = {
      val result = mutable.Set[String]()
      val urlAllIpSets = "https://" + nsxServer.host + ":" + nsxServer.port + "/api/2.0/services/ipset/scope/globalroot-0"

      logInfo("Calling " + urlAllIpSets)

      val req = url(urlAllIpSets).as_! (nsxServer.userName, nsxServer.password)
      // apply blocks until the response arrives; a non-success status or unparseable body becomes
      // a Left.
      val either = UmHttp.Http(req OK as.xml.Elem).either.apply
      
      either match {
        case Right(content) => {
            logDebug(printer.format(content))
            
            val endpointValues = endpoints.map(_.value)
            val ipSets = content \ "ipset"
            
            logInfo("Got " + ipSets.size + " non-filtered IP sets")
            if (logger.isTraceEnabled()) {
              logTrace("Non-filtered IP sets: " + ipSets.text)
            }
            
            ipSets.foreach(ipSet => {
                val ipSetId = (ipSet \ "objectId").text

                if (endpointValues.contains(ipSetId)) {
                  val ips = (ipSet \ "value").text.split(",")

                  ips.foreach(ip => {
                    result ++= handleIpSetEntry(ip)
                  })
                }
            })
          }
        // On any failure the method logs and returns an empty sequence.
        case _ => {
            logError("Could not obtain all IP sets for NSX manager " + nsxServer.host)
          }
      }

      logInfo("Got " + result.size + " filtered IP sets")
      if (logger.isTraceEnabled() && result.size > 0) {
        logTrace("Filtered IP sets: " + result.mkString(","))
      }

      result.toSeq
  }
}
