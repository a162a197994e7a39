package com.vmware.cloud.usgmtr.collect.vrops

import com.vmware.cloud.usgmtr.apimsg.{
  SaveVrops,
  UpdateVropsInfo,
  VcopsServerT
}
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.collect.Alerter._
import com.vmware.cloud.usgmtr.collect.{
  AttachedCollector,
  CollectionMsgQueue,
  ServiceSender,
  State,
  VcAndVropsInfo
}
import com.vmware.cloud.usgmtr.commons.ServerType.vropsServers
import com.vmware.cloud.usgmtr.commons.StringUtils.censorKey
import com.vmware.cloud.usgmtr.commons.UmMessageType.Warning
import com.vmware.cloud.usgmtr.commons.{Loggable, TimeUtil}
import com.vmware.cloud.usgmtr.model.VcMo
import com.vmware.cloud.usgmtr.schema.UmSchema.vcopsServers
import com.vmware.cloud.usgmtr.schema.{CollectionMsg, EmailAlerts, KeyValueStore}
import com.vmware.cloud.usgmtr.util.InitParams.disableProductPeriodInHours
import org.squeryl.PrimitiveTypeMode._

private[collect] object Vrops
    extends AttachedCollector(vropsServers)
    with Loggable {

  /**
   * Collect vROps data for all vROps servers in the servers sequence passed.
   * @param servers                        sequence of vrops servers to collect from
   * @param vropsMap                       vCenter and vROps info mapping
   * @param messages                       queue of collection messages
   */
  def collect(implicit
      servers: Iterable[VcopsServerT],
      vropsMap: Map[String, VcAndVropsInfo],
      messages: CollectionMsgQueue
  ): Unit = {
    logDebug("Entering vROps first collect method in Vrops class.")

    try {
      forAllServers((server: VcopsServerT) => {
        if (isVrops(server)) {
          if (server.userName.nonEmpty && server.password.nonEmpty) {
            logInfo(
              "vROps server " + server.host + ": username and password not empty"
            )
            // A host with no vCenter mapping is reported as an error and is not counted as a
            // failure.
            vropsMap
              .get(server.host)
              .map(vci => collect(server, vci, messages))
              .getOrElse(
                enqueueError(server.host, "Missing vCenter extension", messages)
              )
          } else {
            // Missing credentials mark the server "invalidLogin" without counting toward
            // disabling.
            val message =
              s"Please complete the configuration of the ${server.host} " +
                "vRealize Operations server on the Manage Page Products Tab."
            logWarn(message)
            messages += CollectionMsg(
              0,
              0,
              Some(TimeUtil.tsNow),
              Some(vropsServers.id),
              Some(server.host),
              message
            )
            ServiceSender.send(SaveVrops(server.id, "invalidLogin", Nil))
            sendNotice(message, Warning)
          }
        }
      })
    } catch {
      // Exceptions are logged and swallowed, so collect never throws to its caller.
      case e: Exception =>
        logWarn(e.getMessage, e)
    }
  }

  /**
   * Collect vROps data for one vROps server.
   * @param server                       vROps server to collect from
   * @param vcAndVropsInfo               vCenter and vROps info
   * @param messages                     queue of collection messages
   */
  def collect(server: VcopsServerT, vcAndVropsInfo: VcAndVropsInfo, messages: CollectionMsgQueue): Unit = {
    val vROpsHost = server.host
    logDebug("Entering vROps collect method of vROps server " + vROpsHost)

    /**
     * Handles vROps error.
     * @param msg                        Error message
     */
    def handleVropsError(msg: String): Unit =
      enqueueError(vROpsHost, msg, messages)

    try {
      var serverAccessible: Boolean = true

      // check whether server is Accessible
      CertUtil.checkCert(vROpsHost, 443) match {
        case Left(collectionMessage) =>
          serverAccessible = false
        case Right(Some(cert)) =>
          serverAccessible = true
        case Right(None) =>
          serverAccessible = true
      }

      if (serverAccessible) {
        val collector = new VropsCollector(
          vROpsHost,
          server.userName,
          server.password
        )

        val version = collector.version

        collector.vms match {
          // If the vROps collection is not successful when retrieving the VMs we should return
          case Left(msg) =>
            // The failure is counted before the error is enqueued. When the threshold is reached,
            // the disable path enqueues its own message as well.
            checkWhetherToDisableVROps(vROpsHost, messages, msg, server)
            handleVropsError(msg)
          case Right(vcUUIdMos) =>
            collector.edition match {
              // An edition failure neither counts toward disabling nor clears the failure counter.
              case Left(errorDetails) =>
                handleVropsError(
                  s"Unable to collect license edition: $errorDetails"
                )
              case Right(edition) =>
                var vccountMap: Map[String, Int] = Map[String, Int]()

                val vRopsAdapterVcUuids =
                  vcUUIdMos.map(_.vcUUId.toLowerCase).toSet

                val vRopsVcUrls: Map[String, String] = State.vcServers.values
                  .filter(x => vRopsAdapterVcUuids.contains(x.instanceUuid.toLowerCase))
                  .map(s => (s.host, s.instanceUuid))
                  .toMap

                logInfo(
                  "Found vCenter adapters for " + vRopsVcUrls.mkString(", ")
                )
                var vcsWithAdaptersByUuid: Map[String, Int] = State.vcServers.values
                  .filter(x => vRopsAdapterVcUuids.contains(x.instanceUuid.toLowerCase))
                  .map(s => (s.instanceUuid.toLowerCase, s.id))
                  .toMap

                // Only VMs of vCenters known to have an adapter count as managed
                var vcMos = vcUUIdMos.toSet
                  .filter(vcUUIdMo => vcsWithAdaptersByUuid.contains(vcUUIdMo.vcUUId.toLowerCase))
                  .map(vcUUIdMo => VcMo(vcsWithAdaptersByUuid.getOrElse(vcUUIdMo.vcUUId.toLowerCase, 0), vcUUIdMo.moId))
                  .toVector

                // VMs whose vCenter is not in State are not listed one by one. Only a per-UUID
                // count is kept.
                var vcUUIdMos2 = vcUUIdMos.toSet.filter(vcUUIdMo => !vcsWithAdaptersByUuid.contains(vcUUIdMo.vcUUId.toLowerCase))

                logInfo(
                  s"vROps collector get info from host $vROpsHost, edition: $edition, " +
                    s"managed data: $vcMos, unmanaged data: $vcUUIdMos2"
                )

                // Two VMs under UUID "a" and one under "b" give Map("a" -> 2, "b" -> 1).
                vccountMap = vcUUIdMos2.groupBy(_.vcUUId).map { case (k, v) => k -> v.size }
                ServiceSender.send(
                  SaveVrops(server.id, edition, vcMos, Some(vccountMap))
                )

                // The counter is reset only after a full successful save.
                removeFailureCounter(vROpsHost)
            }

            // Version info is sent whenever the VM query succeeded, even if the edition lookup
            // failed.
            val licenseKey = collector.licenseKey

            val buildNumber = collector.buildNumber

            logInfo(
              s"Updating vROps $vROpsHost info, version: $version, " +
                s"buildNumber: $buildNumber, licenseKey: ${censorKey(licenseKey)}"
            )
            ServiceSender.send(
              UpdateVropsInfo(
                server.id,
                version.toString,
                buildNumber.toString,
                licenseKey.toString
              )
            )
        }
      } else {
        val errorMsg =
          s"Failed in establishing handshake or SSL connection with vROps server: $vROpsHost"
        checkWhetherToDisableVROps(vROpsHost, messages, errorMsg, server)
        handleVropsError(errorMsg)
      }
    } catch {
      // Exceptions count toward disabling, but unlike other failures they are only logged, not
      // enqueued.
      case e: Exception =>
        checkWhetherToDisableVROps(vROpsHost, messages, e.getMessage, server)
        logError(
          s"There was an exception while collecting vROps server $vROpsHost and the error message is ${e.getMessage}",
          e
        )
    }
  }

  def isVrops(server: VcopsServerT): Boolean = {
    // Only the first character of the version is read, so "6.5" gives 6 and passes while "5.x"
    // does not. An empty version throws. asDigit uses radix 36, so a leading letter yields 10 or
    // more and also passes.
    server.version.charAt(0).asDigit > 5
  }

  /**
   * Counts the number of times a vrops has failed to be collected. Uses a
   * KeyValueStore value so that failure count is kept between restarts of the
   * UM Service.
   * @param host                    VRops host IP address
   * @param message                 Message to be included in the Email Alert
   */
  private def countFailures(host: String, message: String): Unit = {
    inTransaction {
      val vROpsFailureCountKey = s"failures.count.vrops.${getvROpsIdByHost(host)}"
      val vROpsFailureCount: Int =
        KeyValueStore.getValue(vROpsFailureCountKey, "0").toInt
      val subject = FAILING_PRODUCT_SUBJECT.format("vROps", host)
      val body = FAILING_PRODUCT_BODY.format(
        "vROps",
        host,
        disableProductPeriodInHours - vROpsFailureCount,
        message
      )
      send(subject, body, { _: EmailAlerts => true })
      // The count is saved as an Int and read back as a string through toInt.
      KeyValueStore.save(vROpsFailureCountKey, vROpsFailureCount + 1)
    }
  }

  /**
   * Removes the failure counter for the vROps server.
   * @param host                    vROps host IP address
   */
  private def removeFailureCounter(host: String): Unit = {
    inTransaction {
      KeyValueStore.deleteValue(
        s"failures.count.vrops.${getvROpsIdByHost(host)}"
      )
    }
  }

  /**
   * Returns the id of the vROps server with the specified host.
   * @param host                    vROps host IP address
   * @return                        id of the vROps server
   */
  private def getvROpsIdByHost(host: String): Int = {
    inTransaction {
      // A host with no vcopsServers row makes headOption.get throw NoSuchElementException.
      vcopsServers.where(_.host === host).headOption.get.id
    }
  }

  /**
   * Checks the failure count against the amount of failures
   * currently allowed before disabling the vROps server. If the vROps server
   * has not reached the disable threshold its failures are counted. If not, the
   * vROps server is disabled.
   * @param vROpsHost                    vROps host IP address
   * @param messages                       queue of collection messages
   * @param errMsg                       Error message for the vROps server
   * @param server                       vROps server to collect from
   */
  private def checkWhetherToDisableVROps(
      vROpsHost: String,
      messages: CollectionMsgQueue,
      errMsg: String,
      server: VcopsServerT
  ): Unit = {
    // This key must match the one built in countFailures and removeFailureCounter. All three
    // derive it from the server id looked up by host.
    val vROpsFailureCountKey = s"failures.count.vrops.${getvROpsIdByHost(vROpsHost)}"

    val vROpsFailureCount: Int =
      KeyValueStore.getValue(vROpsFailureCountKey, "0").toInt

    // With disableProductPeriodInHours = 24, failures one to 24 raise the stored count from 0 to
    // 24. The 25th consecutive failure reads 24 and disables the server.
    if (vROpsFailureCount >= disableProductPeriodInHours) {
      val msg =
        s"vROps server $vROpsHost cannot be reached during the last " +
          s"$disableProductPeriodInHours hours. Usage Meter stopped to " +
          s"meter vROps server $vROpsHost."
      val subject = STOPPED_PRODUCT_SUBJECT.format("vROps", vROpsHost)
      val body = STOPPED_PRODUCT_BODY.format("vROps", vROpsHost)
      send(subject, body, { _: EmailAlerts => true })
      logError(msg)
      sendNotice(msg, Warning)
      enqueueError(vROpsHost, msg, messages)
      // Removing the server from State, marking it "invalid" and recording its id under
      // disabled.vrops.id stop further metering. The counter is cleared last, so a re-added server
      // starts again from zero.
      State.changeServers(Seq(server), delete = true)
      ServiceSender.send(SaveVrops(server.id, "invalid", Nil))
      KeyValueStore.save(s"disabled.vrops.id.${server.id}", server.id)
      removeFailureCounter(vROpsHost)
    } else {
      countFailures(vROpsHost, errMsg)
    }
  }

}
