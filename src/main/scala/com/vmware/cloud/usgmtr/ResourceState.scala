/*
 * Holds process-wide state: a map from VC id to resource tree, guarded by the object's lock, plus
 * a search string and four display flags, each in its own AtomicReference. Defaults show
 * datastores and hosts, hide removed items and VMs, and set no search.
 */
package com.vmware.cloud.usgmtr

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.vctree.ResourceTree
import java.util.concurrent.atomic.AtomicReference

object ResourceState extends Loggable {
    private var _resourceTrees = Map[Int,ResourceTree]()
    private val _searchArg = new AtomicReference[Option[String]](None)
    private val _showRemoved = new AtomicReference[Boolean](false)
    private val _showDatastore = new AtomicReference[Boolean](true)
    private val _showHost = new AtomicReference[Boolean](true)
    private val _showVM = new AtomicReference[Boolean](false)

    /**
     * Returns the current immutable map; later setResourceTree calls swap the field rather than
     * change a map already returned.
     */
    def resourceTrees = synchronized {_resourceTrees}

    def setResourceTree(vcId: Int, resourceTree: ResourceTree) {
        // Setting an existing vcId replaces its previous tree.
        synchronized { _resourceTrees = _resourceTrees + (vcId -> resourceTree) }
        logInfo(s"Resource tree set for VC $vcId. " + _resourceTrees)
    }

    def resourceTree(vcId: Int) = synchronized { _resourceTrees.get(vcId) }

    def searchArg = _searchArg.get()
    def searchArg_=(arg:Option[String]) = _searchArg.set(arg)

    def showRemoved = _showRemoved.get()
    def showDatastore = _showDatastore.get()
    def showHost = _showHost.get()
    def showVM = _showVM.get()

    def showRemoved_=(arg:Boolean) = _showRemoved.set(arg)
    def showDatastore_=(arg:Boolean) = _showDatastore.set(arg)
    def showHost_=(arg:Boolean) = _showHost.set(arg)
    def showVM_=(arg:Boolean) = _showVM.set(arg)
}
