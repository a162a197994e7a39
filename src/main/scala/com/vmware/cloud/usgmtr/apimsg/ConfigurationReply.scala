/*
 * Reply message with server inventory, SRM peer hostnames and collection timing; every field has a
 * default, so ConfigurationReply() builds an empty reply.
 */
package com.vmware.cloud.usgmtr.apimsg

case class ConfigurationReply (
    allServers: AllServers = AllServers(),
    srmPeerHostnamesByVcId: Map[Int, String] = Map[Int, String](),
    collectionMinuteAfterHour: Int = 0,
    inventorySyncIntervalMins: Int =  0,
    srmCollectionHour: Int = 0,
    vcopsLibs: Array[String] = Array[String]()
) extends ApiMessage
