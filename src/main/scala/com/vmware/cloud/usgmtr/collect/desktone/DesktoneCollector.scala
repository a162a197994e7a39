/*
 * Gathers desktop-as-a-service usage from each configured server in turn, splitting the stored
 * domain-qualified login, asking a client for usage, then forwarding results. A failing server is
 * recorded and reported without stopping the rest.
 */
package com.vmware.cloud.usgmtr.collect.desktone

import com.vmware.cloud.usgmtr.apimsg.{DesktoneServerT, SaveDaas}
import com.vmware.cloud.usgmtr.collect.{AttachedCollector, CollectionMsgQueue, DomainAndUser, ServiceSender}
import com.vmware.cloud.usgmtr.commons.ServerType.horizonDaasServers
import com.vmware.cloud.usgmtr.commons.UmMessageType.Error

private[collect] object DesktoneCollector extends AttachedCollector(horizonDaasServers) with DomainAndUser {

  def collect(implicit servers: Iterable[DesktoneServerT], messages: CollectionMsgQueue) : Unit = {
    logInfo("desktone start collecting")
    forAllServers((server: DesktoneServerT) => {
      logInfo(s"desktone start collecting for ${server.host}")
      // A Left carries an error text, which is both queued against the host and sent as an Error
      // notice.
      collectOneServer(server.host, server.userName, server.password) match {
        case Left(msg) =>
          enqueueError(server.host, msg, messages)
          sendNotice(msg, Error)
        case Right(quotas) =>
          val serverId = server.id
          // Results are saved under the server's id, not its host.
          ServiceSender.send(SaveDaas(serverId, quotas))
          logInfo(s"desktone finish collecting for ${server.host}")
      }
    })
    logInfo("desktone finish collecting")
  }

  def collectOneServer(host: String, domainAndUser: String, password: String) : Either[String, DaasUsage] = {
    // The stored user name holds both domain and user, which the client takes separately.
    val (domain, user) = splitDomainAndUser(domainAndUser)
    DesktoneClient(host, user, password, domain).getUsage
  }
}
