/*
 * Runs InventoryNodeTypeInfo.main with standard output captured and checks that it prints one
 * JavaScript object literal mapping each node type name to its selection index.
 */
package com.vmware.cloud.usgmtr.vctree

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

class InventoryNodeTypeInfoTest {
  @Test def printsEachNodeTypesPlaceInTheRuleObjectTypeList(): Unit = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(InventoryNodeTypeInfo.main(Array()))
    val js = out.toString.trim
    assertTrue(js, js.startsWith("var nodeTypeToSelectionIndex = {") && js.endsWith("};"))
    // Pairs are read by regex, so only "Name": "digits" with exactly that spacing is counted.
    val entries = "\"(\\w+)\": \"(\\d+)\"".r.findAllMatchIn(js).map(m => m.group(1) -> m.group(2)).toMap
    // the places in id order of VM, ..., vCenter Server (RuleTypes.scala)
    assertEquals(Map("Vm" -> "0", "Folder" -> "4", "ResourcePool" -> "5", "Vapp" -> "6", "Host" -> "7",
      "ClusterComputeResource" -> "8", "Datacenter" -> "9", "VcServer" -> "10"), entries)
  }
}
