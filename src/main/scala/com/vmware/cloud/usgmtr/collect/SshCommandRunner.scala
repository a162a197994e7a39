/*
 * Runs a command on a remote host over SSH only when the host key fingerprint equals the accepted
 * one, giving Right(output), Left(message) on a mismatch, or a failed Try on errors; the companion
 * parses key-value lines.
 */
package com.vmware.cloud.usgmtr.collect

import com.jcraft.jsch.JSch
import com.vmware.cloud.usgmtr.commons.Loggable
import scala.util.Try

case class SshCommandRunner(host: String, fingerprint: String, userName: String, passwd: String) extends Loggable {

  def apply(cmd: String): Try[Either[String, String]] = Try {
    val jsch = new JSch()

    val ssh = jassh.SSH(host, userName, passwd)
    try {
      val key = ssh.jschsession.getHostKey.getFingerPrint(jsch)
      if (key == fingerprint) {
        logInfo("Executing command: \"%s\" on %s".format(cmd, host))
        val out = ssh.execute(cmd)
        logDebug(out)
        Right(out)
      } else {
        Left(s"The key fingerprint for $host, $key, no longer matches the accepted fingerprint $fingerprint. This server will be excluded from collections until you correct the problem or accept the changed key (by editing the server on the Manage/Products page).")
      }
    } finally {
      // Closes the session on a match, on a mismatch and on exceptions.
      ssh.close()
    }
  }
}

object SshCommandRunner {
  def getMapFromStrings(input : String, delimiter: String) : Map[String,String] = {
    // Lines that do not split into exactly two parts are dropped, and a later duplicate key wins;
    // "a = 1" with "=" gives a -> 1.
    input.linesIterator.map(_.split(delimiter)).collect {case Array(k,v) => k.trim -> v.trim}.toMap
  }
}
