package jassh

import com.jcraft.jsch.{ChannelExec, JSch, Session}
import org.apache.commons.io.IOUtils

/**
 * Stand-in for the janalyse-ssh library (stubs/, see README "Stand-in product servers"; the
 * library is not served for Scala 2.11): a password session over JSch. The host key is accepted
 * on connect; the caller (collect/SshCommandRunner) compares its fingerprint itself.
 */
class SSH(host: String, username: String, password: String, port: Int = 22) {
  val jschsession: Session = {
    val session = new JSch().getSession(username, host, port)
    session.setPassword(password)
    session.setConfig("StrictHostKeyChecking", "no")
    session.connect()
    session
  }

  /** Runs cmd and returns what it wrote to standard output. */
  def execute(cmd: String): String = {
    val channel = jschsession.openChannel("exec").asInstanceOf[ChannelExec]
    channel.setCommand(cmd)
    val out = channel.getInputStream
    channel.connect()
    try IOUtils.toString(out, "UTF-8")
    finally channel.disconnect()
  }

  def close(): Unit = jschsession.disconnect()
}

object SSH {
  def apply(host: String, username: String, password: String): SSH = new SSH(host, username, password)
}
