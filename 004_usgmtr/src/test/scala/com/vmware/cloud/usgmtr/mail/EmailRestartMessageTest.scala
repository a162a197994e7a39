package com.vmware.cloud.usgmtr.mail

import org.junit.Assert._
import org.junit.Test

import com.vmware.cloud.usgmtr.commons.Network
import com.vmware.cloud.usgmtr.commons.PropsKeys._

class EmailRestartMessageTest extends RestartMailServer {
  @Test def restartMessageNamesTheMeterAndTheCode(): Unit = {
    settings(AlertToEmail -> "alerts@localhost", AlertFromEmail -> "um@localhost")
    EmailRestartMessage.main(Array("ERR_DBC"))
    val List(mail) = received
    assertEquals(s"Usage Meter at ${Network.allIpAddresses()} restart", mail.getSubject.replaceAll("\\s+", " "))
    assertEquals("um@localhost", mail.getFrom.mkString)
    assertEquals("alerts@localhost", mail.getAllRecipients.mkString(", "))
    assertEquals("The Usage Meter services have been restarted. Code: ERR_DBC", mail.getContent.toString.trim)
  }
}
