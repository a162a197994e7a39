/*
 * Turns vSphere Extension records into ExtensionInfo values that carry the server URL, its
 * thumbprint and an optional client URL. Lookups by exact key or by key substring both go through
 * the single-extension apply, which does the conversion.
 */
package com.vmware.cloud.usgmtr.collect.vc

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.vim25._

import java.net.URL

import scala.collection.JavaConversions._

case class ExtensionInfo(vcServerId: Int, key: String, version: String, serverUrl: URL, serverSha1Thumb: Option[String], opClientUrl: Option[URL]) {
  override def toString(): String = s"Version: $version, URL: $serverUrl"
}

/**
  * Interpret survey ExtensionManager.FindExtension output
*/
object OpExtensionInfo extends Loggable {

  val Vcops = "com.vmware.vcops"
  val Srm = "com.vmware.vcDr"

  def apply(vcServerId: Int, extension: Extension): Option[ExtensionInfo] = {
    val servers = extension.getServer
    // Extra servers only trigger a warning. An empty server list gives None through headOption.
    if (servers.size() > 1) {
      logWarn("Only one server was expected. Will use the first. " + servers.mkString(", "))
    }
    servers.headOption.map { server =>
      // the server URL may hold several '|'-separated entries; the last one is used
      val urlString = server.getUrl.split('|').last
      // A client URL is kept only when exactly one client exists and its URL is non-empty. A null
      // client list also gives None.
      val opClientUrl =
        for {
          clients <- Option(extension.getClient)
          if clients.size() == 1
          client <- clients.headOption
          clientUrl = client.getUrl
          if clientUrl.nonEmpty
        } yield new URL(clientUrl)
      // A malformed URL string makes new URL throw, and the exception propagates to the caller.
      ExtensionInfo(
        vcServerId,
        extension.getKey,
        extension.getVersion,
        new URL(urlString),
        Option(server.getServerThumbprint),
        opClientUrl
      )
    }
  }

  def apply(vcServerId: Int, extensions: Map[String, Extension], key: String): Option[ExtensionInfo] = {
    extensions.get(key).flatMap(apply(vcServerId, _))
  }

  /**
   * Matches every key that contains the given key as a substring and drops extensions that convert
   * to None. The result is always Some, possibly holding an empty Seq.
   */
  def getExts(vcServerId: Int, extensions: Map[String, Extension], key: String): Option[Seq[ExtensionInfo]] = {
    Option(
      extensions.filterKeys(_.contains(key))
      .values
      .flatMap(apply(vcServerId, _))
      .toSeq
    )
  }
}
