/*
 * Turns vSphere property-collector update sets into ChangeSet records, and installs the property
 * filter that makes the collector send them. setFullTraversalFilter registers a filter rooted at
 * the inventory root folder. It watches chosen properties of eight managed-object types, plus the
 * latestPage of a new event history collector. changeSetsFromUpdateSet flattens each UpdateSet
 * through changeSetsFromObjectUpdate and moPropertiesFromPropertyChange into one ChangeSet per
 * object update, and VimObjectSerializer converts each property value.
 */
package com.vmware.cloud.usgmtr.collect.vc

import java.util

import com.vmware.cloud.usgmtr.apimsg.{ChangeSet, MoProperty}
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.vim25._
import com.vmware.cloud.usgmtr.collect.mngobj._

import scala.collection.JavaConverters._

object InventoryHelper extends Loggable {

    /**
     * Walks the filter set, then each filter's object set, then each object update, and
     * concatenates the results. A null filter set yields an empty Seq instead of failing.
     */
    def changeSetsFromUpdateSet(updateSet: UpdateSet): Seq[ChangeSet] = {
        Option(updateSet.getFilterSet).toSeq.flatMap(filterSet => {
            filterSet.asScala.flatMap(propertyFilterUpdate => {
                Option(propertyFilterUpdate.getObjectSet.asScala).toSeq.flatMap(objectUpdates => {
                    objectUpdates.toSeq.flatMap(objectUpdate => {
                        changeSetsFromObjectUpdate(objectUpdate)
                          .map(changeSet => changeSet)
                    })
                })
            })
        })
    }

    /**
     * Create a property filter on the property collector covering the full inventory traversal
     * and the latest page of a new event history collector.
     *
     * @param conn              VCenterConnector
     * @param propertyCollector ManagedObjectReference
     */
    def setFullTraversalFilter(conn: VCenterConnector, propertyCollector: ManagedObjectReference): Unit = {
        try {
            // Create and populate the PropertyFilterSpec object.
            val objectSpec = new ObjectSpec
            objectSpec.setObj(conn.serviceContent.getRootFolder)
            objectSpec.setSkip(false)
            // The selection specs from FullTraversalSpecs let the traversal descend from the root
            // folder, and skip false means the root folder itself is reported as well.
            objectSpec.getSelectSet.addAll(FullTraversalSpecs.create)

            val propertyFilterSpec = new PropertyFilterSpec
            propertyFilterSpec.getPropSet.addAll(createPropertySpecList())
            propertyFilterSpec.getObjectSet.addAll(util.Arrays.asList(objectSpec))

            // A failure while creating the event collector is logged and swallowed here. The outer
            // filter is then still created, but with inventory properties only and no event feed.
            try {
                val eventFilterSpec = new EventFilterSpec
                val eventManager = conn.serviceContent.getEventManager
                val eventHistoryCollector = conn.vimPort
                  .createCollectorForEvents(eventManager, eventFilterSpec)

                // setAll false limits this spec to the latestPage path alone, keyed by the
                // collector reference's own type.
                propertyFilterSpec.getPropSet.add(new PropertySpec {
                    setAll(false)
                    getPathSet.add("latestPage")
                    setType(eventHistoryCollector.getType)
                })

                propertyFilterSpec.getObjectSet.add(new ObjectSpec {
                    setObj(eventHistoryCollector)
                    setSkip(false)
                })

            } catch {
                case e: Exception => logError(e.getMessage, e)
            }

            // partialUpdates is true, so later updates carry only the properties that changed. A
            // failure here is logged and rethrown to the caller, since no filter is installed.
            conn.vimPort.createFilter(propertyCollector, propertyFilterSpec, true)
        } catch {
            case e: Exception =>
                logError(e.getMessage, e)
                throw e
        }
    }

    private def changeSetsFromObjectUpdate(objectUpdate: ObjectUpdate): Seq[ChangeSet] = {
        // A null change list gives no ChangeSet. Otherwise it gives exactly one, holding the
        // update kind plus the type and value of the object's reference.
        Option(objectUpdate.getChangeSet).toSeq.map(propertyChangeList => {
            val moProperties = moPropertiesFromPropertyChange(propertyChangeList.asScala)
            val moRef = objectUpdate.getObj
            (propertyChangeList, moProperties, moRef)
        }).map { case (propertyChangeList, moProperties, moRef) =>
            ChangeSet(objectUpdate.getKind, moRef.getType, moRef.getValue, moProperties)
        }
    }

    //TODO how to handle missing properties
    private def moPropertiesFromPropertyChange(propertyChangeList: Iterable[PropertyChange]): Iterable[MoProperty] = {
        propertyChangeList.map(propertyChange => {
            // A change with a null value becomes None. Any other value is passed through
            // VimObjectSerializer before it is stored.
            val opValue = Option(propertyChange.getVal).map(v => {
                VimObjectSerializer.extractToSerializable(v).asInstanceOf[AnyRef]
            })
            (propertyChange, opValue)
        }).map { case (propertyChange, opValue) =>
            MoProperty(propertyChange.getName, propertyChange.getOp, opValue)
        }
    }

    /**
     * @return List<PropertySpec> a list of properties to retrieve
     * from the server.
     */
    private def createPropertySpecList() = {
        // setAll false restricts the spec to the paths in mo.names, so only those properties of
        // mo.classname are fetched.
        def moToSpec(mo: ManagedObject): PropertySpec = {
            val ps = new PropertySpec
            ps.setAll(false)

            ps.getPathSet.addAll(mo.names.asJava)
            ps.setType(mo.classname)

            ps
        }

        // The result holds one PropertySpec per entry, eight in all, in this order.
        val managedObjects = Seq(
            Datacenter,
            Datastore,
            Folder,
            ComputeResource,
            HostSystem,
            ResourcePool,
            VirtualApp,
            VirtualMachine)

        managedObjects.map(moToSpec).asJava
    }
}
