/*
 * Checks that a vCenter or host can be reached and logged into with the given credentials. test
 * builds a temporary server record and a connector, reads the server's about info, and performs a
 * login. It returns Right with identity, version and extension details, or Left with a readable
 * error message. testAsync runs test on a shared pool of five threads, and findCause picks out the
 * root exception that decides the message.
 */
package com.vmware.cloud.usgmtr.collect.vc

import com.vmware.cloud.usgmtr.apimsg.VcServerT
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.commons.NamedThreadFactory
import com.vmware.cloud.usgmtr.schema.VcServer
import java.net.ConnectException
import java.net.UnknownHostException
import java.rmi.RemoteException
import java.util.concurrent.Executors
import scala.concurrent.ExecutionContext
import scala.concurrent.future

object LoginTester extends Loggable {

  /**
   * Follows getCause down to the deepest exception; for example, a wrapper around a wrapper around
   * an UnknownHostException returns the UnknownHostException.
   */
  @scala.annotation.tailrec
  def findCause(t: Throwable): Throwable = if (t.getCause != null) findCause(t.getCause) else t

  /**
   * At most five tests run at once; more queue on the pool.
   */
  implicit val ec = ExecutionContext.fromExecutor(Executors.newFixedThreadPool(5, new NamedThreadFactory("LoginTester")))

  def testAsync(host: String, port: Int, vcRootUser: String, vcRootPasswd: String) = {
    future {
      test(host, port, vcRootUser, vcRootPasswd)
    }
  }

  case class Results(instanceUuid: String, fullName: String, version: String, opVcopsExtensionInfo: Option[ExtensionInfo],
                     opSrmExtensionInfo: Option[Seq[ExtensionInfo]])

  /**
   * Every Throwable is caught and turned into Left, so callers get an Either rather than an
   * exception.
   */
  def test(host: String, port: Int, vcRootUser: String, vcRootPasswd: String) = {

    def opExtensionInfo(extName: String, connector: VCenterConnector) = {
      OpExtensionInfo(0, connector.extensions, extName)
    }

    def opExtensionInfos(extName: String, connector: VCenterConnector) = {
      OpExtensionInfo.getExts(0, connector.extensions, extName)
    }

    logInfo(s"Testing connection and login to $host")
    try {
      logDebug("Connecting")

      val tmpVcServer = VcServerT(0, "", "", "", host, port, vcRootUser, vcRootPasswd, VcServer.defaultSso, None)
      // Passing tryLoginWithSso as false makes the test use only the given root credentials.
      val connector = new VCenterConnector(tmpVcServer, tryLoginWithSso = false)
      val about = connector.about
      logInfo(s"Connected to ${about.getFullName} at $host")
      connector.withLogin(()) // testing login

      // A server that is not a vCenter has no usable instance UUID, so a clock-based placeholder
      // is used instead.
      Right(Results(if (connector.isVcenter) about.getInstanceUuid else bogusHostInstanceUuid, about.getFullName,
        about.getVersion, opExtensionInfo(OpExtensionInfo.Vcops, connector), opExtensionInfos(OpExtensionInfo.Srm, connector)))
    } catch {
      case t: Throwable =>
        val cause = findCause(t)
        val msg = cause match {
          case t: ConnectException => t.getMessage
          case t: UnknownHostException => "Unknown host"
          // A RemoteException whose text is exactly "(303)See Other" gets a generic
          // connection/login message.
          case t: RemoteException => if (t.toString == "(303)See Other") "Connection/login error" else cause.toString
          case other => cause.toString
        }

        val fullMsg = s"Could not connect to the vCenter Server on $host:$port: $msg Error cause: ${cause.getMessage}"
        logError(fullMsg, t)
        Left(fullMsg)
    }
  }

  // Placeholder instance UUID used when the connected server is not a vCenter
  private def bogusHostInstanceUuid: String =
    // The value comes from the clock at call time, so it changes between calls.
    System.currentTimeMillis().toString

}
