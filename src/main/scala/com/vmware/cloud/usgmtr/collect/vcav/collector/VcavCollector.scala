/*
 * Collects VM replication records from each configured vCloud Availability server and stores them
 * in the database; it also offers credential and version checks. collect stamps the run with the
 * current year and month and loads this month's stored replications for the debug log. It then
 * asks each server in turn for its replications. A failure is queued as an error for that host,
 * and each returned record is inserted.
 */
package com.vmware.cloud.usgmtr.collect.vcav.collector

import com.vmware.cloud.usgmtr.apimsg.VcavServerT
import com.vmware.cloud.usgmtr.auth.CredentialsValidator.loginVcav
import com.vmware.cloud.usgmtr.collect.vcav.api.VCloudAvailability
import com.vmware.cloud.usgmtr.collect.vcav.api.VCloudAvailability.collectVmReplicationInfo
import com.vmware.cloud.usgmtr.collect.{AttachedCollector, CollectionMsgQueue}
import com.vmware.cloud.usgmtr.commons.ServerType.vcavServers
import com.vmware.cloud.usgmtr.schema.UmSchema.vcavVmReplications
import com.vmware.cloud.usgmtr.schema.VcavVmReplication.getAllReplicationsByYearAndMonth
import org.joda.time.DateTime
import org.squeryl.PrimitiveTypeMode._

object VcavCollector extends AttachedCollector(vcavServers) {

  /**
   * Reduces the login result to success or failure: a Left message passes through unchanged, and
   * any Right becomes Right(true).
   */
  def testCredentials(host: String, port: Int, username: String, password: String): Product with Serializable with Either[String, Boolean] = {
    loginVcav(host, port, username, password) match {
      case Left(msg) => Left(msg)
      case Right(_) => Right(true)
    }
  }

  def getVersion(host: String, port: Int, username: String, password: String): String = {
    VCloudAvailability.getVersion(host, port, username, password)
  }

  def collect(implicit servers: Iterable[VcavServerT], messages: CollectionMsgQueue): Unit = {
    // Skip if no servers
    if (servers.isEmpty)
      // Returns before the clock is read or the database is queried.
      return

    // Working on latest replication stats
    val now = DateTime.now()
    val year = now.getYear
    val month = now.getMonthOfYear

    // Query what have been collected
    val existingVmReplications = getAllReplicationsByYearAndMonth(year, month)
    logger.debug(s"Existing VM replications $existingVmReplications")

    for (vcav <- servers) {
      val host = vcav.host;
      logger.info(s"Start collecting from vCloud Availability with host $host.")
      // A failure here does not stop the loop: the error is queued under this host and the next
      // server is still tried.
      collectVmReplicationInfo(vcav.host, vcav.port, vcav.userName, vcav.password) match {
        case Left(msg) =>
          enqueueError(host, msg, messages)
        case Right(replications) =>
          // Add to DB
          for (replication <- replications) {
            // Each row commits in its own transaction, so rows inserted before a failing insert
            // stay stored.
            transaction {
              vcavVmReplications.insert(replication)
            }
          }
      }
      logger.info(s"Done collecting from vCloud Availability with host $host.")
    }
  }
}
