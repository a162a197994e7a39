/*
 * Builds the TraversalSpec set a vSphere property collector uses to walk the inventory from
 * folders down to virtual machines. The local helper newTs creates each spec, and specs link to
 * each other through SelectionSpecs that carry only another spec's name. fToChildren is then given
 * a selection for every spec except rpToRp, so any folder child goes on into whichever traversal
 * matches its type. rpToRp selects itself, so nested resource pools are followed to any depth, and
 * the eleven specs are returned as one Java list.
 */
package com.vmware.cloud.usgmtr.collect.vc

import com.vmware.vim25.{SelectionSpec, TraversalSpec}

import scala.collection.JavaConverters.seqAsJavaListConverter

object FullTraversalSpecs {
  def create: java.util.List[TraversalSpec] = {
    val RpToRpName = "rpToRp"
    val noSkip = Some(false)
    val skipUnset = None

    def createSelSpec(name: String): SelectionSpec = {
      val spec = new SelectionSpec
      spec.setName(name)
      spec
    }

    // A None skip leaves the spec's skip flag unset. A given selSpecName adds one SelectionSpec
    // that refers to another spec by name only, so that name must match a spec in the returned
    // list.
    def newTs(name: String, specType: String, path: String, skip: Option[Boolean], selSpecName: Option[String] = None) = {
      val ts = new TraversalSpec
      ts.setName(name)
      ts.setType(specType)
      ts.setPath(path)
      skip.foreach(s => ts.setSkip(s))
      selSpecName foreach { name =>
        ts.getSelectSet.add(createSelSpec(name))
      }
      ts
    }

    /*
     * Traversal specs covering folders, datacenters, compute resources, hosts,
     * resource pools and vApps.
     */
    val fToChildren = newTs(name = "fToChildren", specType = "Folder", path = "childEntity", skip = noSkip)
    val rpToVm = newTs(name = "rpToVm", specType = "ResourcePool", path = "vm", skip = noSkip)

    // Traversal to get to the child ResourcePool
    val rpToRp = newTs(name = RpToRpName, specType = "ResourcePool", path = "resourcePool", skip = noSkip, selSpecName = Some(RpToRpName))

    val vAppToVM = newTs(name = "vAppToVM", specType = "VirtualApp", path = "vm", skip = skipUnset)
    val vAppToRp = newTs(name = "vAppToRp", specType = "VirtualApp", path = "resourcePool", skip = skipUnset, selSpecName = Some(rpToRp.getName))

    val hToVm = newTs(name = "hToVm", specType = "HostSystem", path = "vm", skip = noSkip, selSpecName = Some(fToChildren.getName))

    val crToRp = newTs(name = "crToRp", specType = "ComputeResource", path = "resourcePool", skip = noSkip, selSpecName = Some(rpToRp.getName))
    val crToH = newTs(name = "crToH", specType = "ComputeResource", path = "host", skip = noSkip)
    val dcToHf = newTs(name = "dcToHf", specType = "Datacenter", path = "hostFolder", skip = noSkip, selSpecName = Some(fToChildren.getName))
    val dcToVmf = newTs(name = "dcToVmf", specType = "Datacenter", path = "vmFolder", skip = noSkip, selSpecName = Some(fToChildren.getName))
    val dcToDsf = newTs(name = "dcToF", specType = "Datacenter", path = "datastoreFolder", skip = noSkip, selSpecName = Some(fToChildren.getName))

    val allButRpToRp = Seq(fToChildren, crToRp, crToH, dcToHf, dcToVmf, dcToDsf, vAppToRp, vAppToVM, hToVm, rpToVm)
    // These are built only after every spec above exists, and they reuse each spec's name so that
    // the references resolve.
    val visitFoldersSelectionSpec = (allButRpToRp map { s => createSelSpec(s.getName) }).asJava

    // add visitFolders spec to fToChildren
    fToChildren.getSelectSet.addAll(visitFoldersSelectionSpec)

    (allButRpToRp :+ rpToRp).asJava
  }

}
