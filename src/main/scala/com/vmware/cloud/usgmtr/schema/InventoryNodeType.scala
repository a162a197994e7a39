/*
 * Numbers each inventory node kind with a fixed integer id.
 */
package com.vmware.cloud.usgmtr.schema

object InventoryNodeType extends Enumeration {
    val Root = Value(1)
    val VcServer = Value(2)
    val Datacenter = Value(3)
    val ClusterComputeResource = Value(4)
    val ComputeResource = Value(5)
    val Folder = Value(6)
    val Vapp = Value(7)
    val ResourcePool = Value(8)
    val Host = Value(9)
    val Vm = Value(10)
    val Datastore = Value(11)
    /**
     * Container kinds are every value except Root, VcServer and Vm.
     */
    val containers = Seq(Datacenter, Datastore, ClusterComputeResource, ComputeResource, Folder, Vapp, ResourcePool, Host)
}
