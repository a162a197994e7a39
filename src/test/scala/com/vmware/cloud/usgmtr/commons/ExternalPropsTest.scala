/*
 * Checks that ExternalProps writes its file only on a set call whose save flag is true. That call
 * also creates the missing sub directory. Setting None and saving removes the key, which a fresh
 * ExternalProps reading the file confirms.
 */
package com.vmware.cloud.usgmtr.commons

import java.io.{File, FileInputStream}
import java.nio.file.Files
import java.util.Properties

import org.junit.Assert._
import org.junit.Test

class ExternalPropsTest {
  /**
   * Reads the file with java.util.Properties and not through ExternalProps, so the assertions see
   * exactly what is on disk.
   */
  private def onDisk(f: File) = {
    val p = new Properties()
    val in = new FileInputStream(f)
    try p.load(in) finally in.close()
    p
  }

  @Test def valuesReachTheFileOnlyWhenSaved(): Unit = {
    val file = new File(Files.createTempDirectory("extprops").toFile, "sub/external.properties")
    val props = new ExternalProps(file)
    props.set(PropsKeys.SmtpServerHost, Some("127.0.0.1"))
    assertFalse(file.exists)
    // This save also writes the host set earlier without saving.
    props.set(PropsKeys.SmtpServerPort, Some("2525"), true)
    assertEquals("127.0.0.1", onDisk(file).getProperty(PropsKeys.SmtpServerHost))
    assertEquals("2525", onDisk(file).getProperty(PropsKeys.SmtpServerPort))

    props.set(PropsKeys.SmtpServerHost, None, true)
    val reread = new ExternalProps(file)
    assertEquals(None, reread.get(PropsKeys.SmtpServerHost))
    assertEquals(Some("2525"), reread.get(PropsKeys.SmtpServerPort))
  }
}
