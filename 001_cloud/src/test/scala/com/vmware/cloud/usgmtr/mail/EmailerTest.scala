package com.vmware.cloud.usgmtr.mail

import java.io.{BufferedReader, File, InputStreamReader, PrintWriter}
import java.net.{InetAddress, ServerSocket}
import java.nio.file.Files
import javax.mail.MessagingException

import org.junit.Assert._
import org.junit.Test

import com.vmware.cloud.usgmtr.commons.{ConnectionSecurity, EmailInfo}

/** A one-mail SMTP server on loopback that keeps the recipients and the message. */
class SmtpSink extends Thread {
  val server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
  @volatile var recipients = Vector[String]()
  @volatile var message = ""

  override def run(): Unit = {
    val socket = server.accept()
    val in = new BufferedReader(new InputStreamReader(socket.getInputStream, "UTF-8"))
    val out = new PrintWriter(socket.getOutputStream)
    def reply(line: String) = { out.print(line + "\r\n"); out.flush() }
    reply("220 sink")
    Iterator.continually(in.readLine()).takeWhile(_ != null).foreach { line =>
      line.take(4).toUpperCase match {
        case "RCPT" => recipients :+= line.substring(line.indexOf('<') + 1, line.indexOf('>')); reply("250 ok")
        case "DATA" =>
          reply("354 go on")
          message = Iterator.continually(in.readLine()).takeWhile(_ != ".").mkString("\n")
          reply("250 queued")
        case "QUIT" => reply("221 bye"); socket.close(); return
        case _ => reply("250 ok")
      }
    }
  }
}

class EmailerTest {
  private def info(port: Int) = new EmailInfo("um@localhost", "a@localhost, b@localhost", "c@localhost",
    "127.0.0.1", port, ConnectionSecurity.none, false, "", "")

  @Test def mailGoesToEveryRecipientWithItsAttachments(): Unit = {
    val sink = new SmtpSink
    sink.start()
    val report = File.createTempFile("report", ".tsv")
    Files.write(report.toPath, "vm\tGB\n".getBytes)
    new Emailer().email(info(sink.server.getLocalPort), "Monthly Usage Reports",
      Some(List(Attachment(report.getPath, "Monthly Usage.zip"))), Some("UM_UUID 1234"))
    sink.join(5000)
    assertEquals(Vector("a@localhost", "b@localhost", "c@localhost"), sink.recipients)
    assertTrue(sink.message.contains("Subject: Monthly Usage Reports"))
    assertTrue(sink.message.contains("UM_UUID 1234"))
    assertTrue(sink.message.contains("filename=\"Monthly Usage.zip\""))
  }

  @Test def failureTextNamesTheCause(): Unit = {
    val closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    val port = closed.getLocalPort
    closed.close()
    val emailer = new Emailer
    try {
      emailer.email(info(port), "test", None, None)
      fail("sent without a server")
    } catch {
      case e: MessagingException => assertTrue(emailer.getExceptionText(e), emailer.getExceptionText(e).contains("Connection refused"))
    }
  }
}
