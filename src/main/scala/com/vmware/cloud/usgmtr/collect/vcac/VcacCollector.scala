/*
 * Collects usage from each vCAC server and reports it. The handler passed to forAllServers asks
 * collectOneServer for a usage count and a license edition. On success it sends a SaveVcac message
 * keyed by the server id. On failure it puts the error text into the shared message queue.
 * testCollectOneServer runs only the usage query.
 */
package com.vmware.cloud.usgmtr.collect.vcac

import com.vmware.cloud.usgmtr.apimsg.SaveVcac
import com.vmware.cloud.usgmtr.apimsg.VcacServerT
import com.vmware.cloud.usgmtr.collect.AttachedCollector
import com.vmware.cloud.usgmtr.collect.CollectionMsgQueue
import com.vmware.cloud.usgmtr.collect.DomainAndUser
import com.vmware.cloud.usgmtr.collect.ServiceSender
import com.vmware.cloud.usgmtr.commons.ServerType.vcacServers

private[collect] object VcacCollector
extends AttachedCollector(vcacServers) with DomainAndUser {

  def collect(implicit servers: Iterable[VcacServerT],
              messages: CollectionMsgQueue): Unit = {
    logInfo("vcac start collecting")
    forAllServers({ server: VcacServerT =>
      logInfo("vcac start collecting for host " +
              server.host + ":" + server.port)

      collectOneServer(
        server.host, server.port,
        server.userName, server.password,
        server.cafeHost, server.solutionUser
      ) match {

        // A failure from either lookup is queued against the host, and nothing is sent for that
        // server.
        case Left(msg) =>
          enqueueError(server.host, msg, messages)

        case Right(vcacusg) =>
          ServiceSender send (SaveVcac(
            server.id, vcacusg.count, vcacusg.edition
          ))
          logInfo("vcac successfully finish collecting for host " +
                  server.host + ":" + server.port)
      }
    })
    logInfo("vcac finish collecting")
  }

  def collectOneServer(host: String, port: Int,
                       domainAndUser: String, password: String,
                       cafehost: String, solUser: String,
                       test: Boolean = false):
  // This is the common supertype of Left and Right, so callers can match on it as a plain Either.
  Product with Serializable with Either[String, VcacUsageAndEdition] = {

    // The single domainAndUser credential is split in two, because VcacCaller takes domain and
    // user separately.
    val (domain, user) = splitDomainAndUser(domainAndUser)
    (new VcacCaller(host, port, user, password, domain)
       currentUsage test) match {
      // The license lookup runs only after the usage count succeeds. Any Left is returned
      // unchanged, so the first failure decides the result.
      case Right(cnt) =>
        (new VcacLicenseCollector(cafehost, solUser).collectLicense()
           match {
          case Right(edition) =>
            Right(VcacUsageAndEdition(cnt, edition))
          case Left(msg) =>
            Left(msg)
        })
      case Left(msg) => Left(msg)
    }
  }

  /**
   * Same credential handling as collectOneServer, but with no license lookup. It returns the raw
   * count or the error message.
   */
  def testCollectOneServer(host: String, port: Int,
                           domainAndUser: String, password: String,
                           test: Boolean = false):
  Either[String, Int] = {

    val (domain, user) = splitDomainAndUser(domainAndUser)
    (new VcacCaller(host, port, user, password, domain)
       currentUsage test)
  }
}

/** Usage count and license edition collected from one vCAC server */
case class VcacUsageAndEdition(count: Int, edition: String) {}
