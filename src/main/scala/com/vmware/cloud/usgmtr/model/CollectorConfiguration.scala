/*
 * Builds the configuration reply the collector receives: getAllServers reads the active servers of
 * each kind from the database, and configuration adds the SRM peer pairs, the collection minute
 * from CollectionSettings and values from InitParams.
 */
package com.vmware.cloud.usgmtr.model

import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.schema.{CollectionSettings, DesktoneServer, VcServer => VcServerRow, VcdServer}
import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.cloud.usgmtr.util.InitParams
import org.squeryl.PrimitiveTypeMode._

/** The collector's configuration (SetConfiguration), from the database and the settings. */
object CollectorConfiguration {

  /** The servers the collector meters: the active ones (vCenter Servers: also metered), passwords decrypted. */
  def getAllServers: AllServers = inTransaction {
    // Each table is filtered to active rows and mapped to the collector's form; toSet collapses
    // any equal entries.
    AllServers(
      vcServers = VcServerRow.fetchActiveDecrypted.map(VcServerT(_)).toSet,
      vcacServers = vcacServers.where(_.active === true).map(s => VcacServerT(s.decrypted)).toSet,
      vcdServers = VcdServer.fetchActiveDecrypted.map(VcdServerT(_)).toSet,
      vcopsServers = vcopsServers.where(_.active === true).map(s => VcopsServerT(s.decrypted)).toSet,
      nsxServers = nsxServers.where(_.active === true).map(s => NsxServerT(s.decrypted)).toSet,
      desktoneServers = DesktoneServer.fetchActiveDecrypted.map(DesktoneServerT(_)).toSet,
      vcavServers = vcavServers.where(_.active === true).map(s => VcavServerT(s.decrypted)).toSet)
  }

  def configuration: ConfigurationReply = inTransaction {
    // For an SRM pair with vcServerId1 = 1 and vcServerId2 = 2, where server 2 has host h, the map
    // holds 1 -> h; a vCenter Server in several pairs keeps only the last one read, since toMap
    // overwrites earlier keys.
    ConfigurationReply(
      allServers = getAllServers,
      srmPeerHostnamesByVcId = from(srmVcPairs, vcServers)((p, vc) =>
        where(p.vcServerId2 === vc.id) select ((p.vcServerId1, vc.host))).toMap,
      collectionMinuteAfterHour = CollectionSettings.fetch().startMinute,
      inventorySyncIntervalMins = InitParams.inventorySyncIntervalMins,
      srmCollectionHour = InitParams.srmCollectionHour,
      vcopsLibs = InitParams.vcopsLibs.toArray)
  }
}
