/*
 * Meters NSX Managers that are paired with vCenter Servers. For each NSX it finds the paired
 * vCenter and asks NsxFeatureManager to update NSX features. On success it saves the pairing
 * through ServiceSender and clears the NSX's failure counter. On failure it raises a per-server
 * counter in KeyValueStore and sends an alert each time, until the counter reaches the configured
 * disable period. At that point the NSX is removed from state, metering stops and a
 * stopped-product alert is sent. After the loop, CleanNsxState carries the ids of every vCenter
 * that had an NSX processed.
 */
package com.vmware.cloud.usgmtr.collect.nsx

import scala.collection.mutable

import org.squeryl.PrimitiveTypeMode.inTransaction
import org.squeryl.PrimitiveTypeMode.__thisDsl
import org.squeryl.PrimitiveTypeMode.string2ScalarString

import com.vmware.cloud.usgmtr.apimsg.CleanNsxState
import com.vmware.cloud.usgmtr.apimsg.NsxServerT
import com.vmware.cloud.usgmtr.apimsg.SaveNsx
import com.vmware.cloud.usgmtr.apimsg.StopMeterNSX
import com.vmware.cloud.usgmtr.auth.CredentialsValidator
import com.vmware.cloud.usgmtr.collect.Alerter
import com.vmware.cloud.usgmtr.collect.Alerter.FAILING_PRODUCT_BODY
import com.vmware.cloud.usgmtr.collect.Alerter.FAILING_PRODUCT_SUBJECT
import com.vmware.cloud.usgmtr.collect.Alerter.STOPPED_PRODUCT_BODY
import com.vmware.cloud.usgmtr.collect.Alerter.STOPPED_PRODUCT_SUBJECT
import com.vmware.cloud.usgmtr.collect.ServiceSender
import com.vmware.cloud.usgmtr.collect.AttachedCollector
import com.vmware.cloud.usgmtr.collect.CollectionMsgQueue
import com.vmware.cloud.usgmtr.collect.State
import com.vmware.cloud.usgmtr.collect.State.changeServers
import com.vmware.cloud.usgmtr.collect.State.vcServers
import com.vmware.cloud.usgmtr.commons.ServerType
import com.vmware.cloud.usgmtr.commons.UmMessageType

private[collect] object NsxCollector extends AttachedCollector(ServerType.nsxServers) {

  def collect(implicit servers: Iterable[NsxServerT], messages: CollectionMsgQueue): Unit = {
    // A set, so a vCenter paired with several NSX Managers is recorded once per run.
    val VCwithProcessedNSX = mutable.Set.empty[Int]

    if (servers.nonEmpty) {
      withNotices {
        for (nsx <- servers) {
          // Expects the NSX host to be present in State.nsxServers; its stored vchost is the key
          // into vcServers.
          val vchostip = State.nsxServers.get(nsx.host).map(_.vchost).get

          vcServers.get(vchostip) match {
            case None =>
              val noVcMsg = s"No vCenter Server with IP $vchostip found for NSX Manager ${nsx.host}"
              enqueueError(nsx.host, noVcMsg, messages)
            case Some(vc) =>
              // Recorded before the update, so the vCenter counts as processed even when the
              // update fails.
              VCwithProcessedNSX += vc.id

              val errorMsg = "NSX topology cannot be gathered. You can examine the logs for further details."

              val topologyInfo = null
              NsxFeatureManager.updateNsxFeature(nsx, vc, topologyInfo) match {
                case false =>
                  disableNSXFailureCount(nsx.host, messages, errorMsg)
                case true =>
                  logInfo(s"Update NSX topology successfully for ${nsx.host}")
                  removeFailureCounter(nsx.host)
                  ServiceSender.send(SaveNsx(nsx, vc))
                  if (topologyInfo != null) {
                    sendNotice(s"NSX topology for NSX ${nsx.host}", UmMessageType.Info)
                    topologyInfo.toString().split("\\n").foreach(x => sendNotice(x, UmMessageType.Info))
                  }
              }
          }
        }
      }
    }

    // Sits outside the nonEmpty check, so an empty batch still sends CleanNsxState with an empty
    // set.
    ServiceSender.send(CleanNsxState(VCwithProcessedNSX.toSet))
  }

  /**
    * Test credentials to NSX Manager
    */
  def testCredentials(host: String, port: Int, username: String, password: String) = {
    // Maps a successful login to Right(true) and passes the error message through unchanged.
    CredentialsValidator.loginNsx(host, port, username, password) match {
      case Left(msg) => Left(msg)
      case Right(_)  => Right(true)
    }
  }

  /**
   * The counter is keyed by the NSX's database id. With a period of 24 hours and a stored count of
   * 0, the alert reports 24 remaining and saves 1. At count 23 it reports 1 remaining and saves
   * 24. The next failure finds 24, which is not below 24, and takes the disable branch.
   */
  private def disableNSXFailureCount(host: String, messages: CollectionMsgQueue, errMsg: String): Unit = {
    val disableProductPeriodInHours = com.vmware.cloud.usgmtr.util.InitParams.disableProductPeriodInHours
    inTransaction {
      val nsxFailureCountKey = s"failures.count.nsx.${getNsxIdByHost(host)}"
      val nsxFailureCount    = com.vmware.cloud.usgmtr.schema.KeyValueStore.getValue(nsxFailureCountKey, "0").toInt
      // The zero check means the first failure always alerts and increments, even if the period is
      // zero or less.
      if (nsxFailureCount == 0 || nsxFailureCount < disableProductPeriodInHours) {
        val subject = FAILING_PRODUCT_SUBJECT.format("NSX", host)
        val body    = FAILING_PRODUCT_BODY.format("NSX", host, disableProductPeriodInHours - nsxFailureCount, errMsg)
        Alerter.send(subject, body, { _ =>
          true
        })
        com.vmware.cloud.usgmtr.schema.KeyValueStore.save(nsxFailureCountKey, nsxFailureCount + 1)
      } else {
        import com.vmware.cloud.usgmtr.schema.UmSchema._
        // If no row matches the host, nothing is disabled and only an error is logged.
        nsxServers.where(s => s.host === host).headOption.map { server =>
          deleteNSX(com.vmware.cloud.usgmtr.apimsg.NsxServerT(server), messages)
          this.logError(
            s"NSX server ${host} cannot be reached during the last ${disableProductPeriodInHours} hours." +
              s" Usage Meter stopped to meter NSX server ${host}"
          )

          val subject = STOPPED_PRODUCT_SUBJECT.format("NSX", host)
          val body    = STOPPED_PRODUCT_BODY.format("NSX", host)
          Alerter.send(subject, body, { _ =>
            true
          })
          // Records the disabled server under a key built from its id.
          com.vmware.cloud.usgmtr.schema.KeyValueStore.save(s"disabled.nsx.id.${server.id}", server.id)
          // Clears the counter, so counting starts again from zero if the server is metered again.
          removeFailureCounter(host)
        } getOrElse {
          this.logError(s"Unable to find NSX server with host $host")
        }
      }
    }
  }

  private def removeFailureCounter(host: String): Unit =
    inTransaction {
      com.vmware.cloud.usgmtr.schema.KeyValueStore.deleteValue(s"failures.count.nsx.${getNsxIdByHost(host)}")
    }

  /**
   * Takes the id of the first row whose host matches; both failure-counter helpers build their key
   * from it.
   */
  private def getNsxIdByHost(host: String): Int = {
    import com.vmware.cloud.usgmtr.schema.UmSchema._
    inTransaction {
      nsxServers.where(s => s.host === host).headOption.get.id
    }
  }

  private def deleteNSX(nsx: NsxServerT, messages: CollectionMsgQueue): Unit = {
    // Updates the shared server state through changeServers before StopMeterNSX is sent.
    changeServers(Seq(nsx), true)
    ServiceSender.send(StopMeterNSX(nsx))
  }
}
