/*
 * Collects VM names from each configured server that the Vrops collector does not handle, and
 * reports them per vCenter. Servers missing a user name or password get a warning that is logged,
 * queued and sent as a notice, with no fetch attempted. Configured servers are matched by host to
 * vCenter and vCOps details in vcopsMap. A successful fetch sends a SaveVcops message with the
 * license name and the VM names; a failure queues an error and sends SaveVcops marked
 * "invalidLicense".
 */
package com.vmware.cloud.usgmtr.collect.vcops

import com.vmware.cloud.usgmtr.apimsg.{SaveVcops, VcopsServerT}
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.collect.vrops.Vrops
import com.vmware.cloud.usgmtr.collect.{AttachedCollector, CollectionMsgQueue, ServiceSender, VcAndVcopsInfo}
import com.vmware.cloud.usgmtr.commons.{ServerType, TimeUtil, UmMessageType}
import com.vmware.cloud.usgmtr.schema.CollectionMsg

/**
  * Collector for vCOps endpoints
  */
private[collect] object Vcops extends AttachedCollector(ServerType.vropsServers) {

  def collect(implicit servers: Iterable[VcopsServerT], vcopsMap: Map[String, VcAndVcopsInfo], messages: CollectionMsgQueue): Unit = {
    forAllServers((vcopsServer: VcopsServerT) => {
      // vROps servers are handled by their own collector
      if (!Vrops.isVrops(vcopsServer)) {
        // Check to see if the vcops server is configured
        if (vcopsServer.userName.isEmpty || vcopsServer.password.isEmpty) {
          val message = s"Please complete the configuration of the ${vcopsServer.host} ${name} server on the Manage Page Products Tab."
          logWarn(message)
          messages += CollectionMsg(0, 0, Some(TimeUtil.tsNow), Some(ServerType.vropsServers.id), Some(vcopsServer.host), message)
          sendNotice(message, UmMessageType.Warning)
        } else {
          logInfo(s"Collecting for vCOps server with id=${vcopsServer.id} and host=${vcopsServer.host}")

          // The lookup key is the configured host; a server absent from the map is only reported
          // as an error.
          vcopsMap.get(vcopsServer.host).map { vci =>
            collect(vcopsServer, vci, messages)
          }.getOrElse(enqueueError(vcopsServer.host, "Missing vCenter extension and/or license", messages))
        }
      }
    })
  }

  private def collect(server: VcopsServerT, vcAndVcopsInfo: VcAndVcopsInfo, messages: CollectionMsgQueue): Unit = {
    def handleVcopsError(msg: String): Unit = enqueueError(server.host, msg, messages)

    val info = vcAndVcopsInfo.vcopsExtensionInfo

    // The fetch host comes from the extension's server URL, which need not match the configured
    // host.
    val host = info.serverUrl.getHost
    val vmNames = getVmNames(host, info.version, server.userName, server.password)

    vmNames match {
      case Right(names) =>
        ServiceSender.send(SaveVcops(vcAndVcopsInfo.vcServerId, vcAndVcopsInfo.vcopsLicense.licenseName, names))
      case Left(msg) =>
        handleVcopsError(CertUtil.translateBadCertMsg(msg))
        // Sending on failure as well means the vCenter's saved result becomes "invalidLicense"
        // with an empty name list.
        ServiceSender.send(SaveVcops(vcAndVcopsInfo.vcServerId, "invalidLicense", Seq()))
    }
  }

  /**
   * The error text is on the Left side and the names on the Right side.
   */
  def getVmNames(host: String, version: String, userName: String, password: String): Either[String, Iterable[String]] = {
    VcopsFetcher.vms(host, version, userName, password)
  }
}
