/*
 * Fills in a missing instance UUID, version and full name for vCenter Servers by logging into each
 * server that lacks one, then sends every result together in a single save message. Servers are
 * checked through Parallelizer, and only fields that were blank get a looked-up value.
 */
package com.vmware.cloud.usgmtr.collect

import com.vmware.cloud.usgmtr.apimsg.{SaveVcInstanceUuids, VcServerT}
import com.vmware.cloud.usgmtr.collect.vc.LoginTester
import com.vmware.cloud.usgmtr.commons.{Loggable, Parallelizer}

object V22To30And30To31CollectionTimeUpgrader extends Loggable {

  def upgrade(allVcServers: Iterable[VcServerT]): Unit = {
    // A server qualifies if either field is blank; each field is checked again per server, so one
    // already set stays untouched.
    val vcServers = allVcServers.filter(s => s.instanceUuid.trim.isEmpty || s.version.trim.isEmpty)
    if (vcServers.nonEmpty) {
      logInfo(s"Looking up instance UUID, version and full name for ${vcServers.size} vCenter Servers")

      val updates = Parallelizer.run("Details lookup", 10, vcServers.toVector, (vcServer: VcServerT) => {
        LoginTester.test(vcServer.host, vcServer.port, vcServer.userName, vcServer.password) match {
          // A failed login yields None, which flatten drops, so that server keeps its blank
          // fields.
          case Left(errorMsg) =>
            logError(errorMsg)
            None

          case Right(results) =>
            val instanceUuidEmpty = vcServer.instanceUuid.trim.isEmpty
            val versionEmpty = vcServer.version.trim.isEmpty
            if (instanceUuidEmpty) {
              logInfo(s"Setting instance UUID ${results.instanceUuid} for ${vcServer.host}")
            }
            if (versionEmpty) {
              logInfo(s"Setting version ${results.version} and full name ${results.fullName} for ${vcServer.host}")
            }
            Some(SchemaMigrationVcData(
              vcServer.id,
              if (instanceUuidEmpty) {
                Some(results.instanceUuid)
              } else {
                None
              },
              if (versionEmpty) {
                Some(results.version)
              } else {
                None
              },
              if (versionEmpty) {
                Some(results.fullName)
              } else {
                None
              }
            ))
        }
      }).flatten

      // Sent even when every login failed, carrying an empty list.
      ServiceSender.send(SaveVcInstanceUuids(updates))
    }
  }
}

/**
 * None marks a field that was already filled.
 */
case class SchemaMigrationVcData(vcServerId: Int, instanceUuid: Option[String], version: Option[String], fullName: Option[String])
