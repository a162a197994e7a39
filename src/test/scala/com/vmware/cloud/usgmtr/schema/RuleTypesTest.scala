/*
 * Checks the text that ValidRuleValueTypes.main prints: one line per rule object type, listing the
 * value types each accepts.
 */
package com.vmware.cloud.usgmtr.schema

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

class RuleTypesTest {
  @Test def printsTheValueTypesOfEachRuleObjectType(): Unit = {
    val out = new ByteArrayOutputStream
    // Console.withOut sends the printed lines into the buffer, which are then compared line by
    // line.
    Console.withOut(out)(ValidRuleValueTypes.main(Array()))
    val strings = "Exact string, Substring, Regular expression"
    assertEquals(List("VM: Unique ID", s"VM vCenter Server name: $strings", s"VM DNS name: $strings",
      "IP V4 address: IP V4 CIDR notation", s"Folder: Unique ID, $strings", s"Resource Pool: Unique ID, $strings",
      s"vApp: Unique ID, $strings", "Host: Unique ID", "Cluster: Unique ID", "Data Center: Unique ID",
      "vCenter Server: Unique ID"), out.toString.linesIterator.toList)
  }
}
