/*
 * Fetches named properties of a vSphere managed object, or of the objects a traversal spec reaches
 * from it, in one property-collector call. The results are keyed by each object's reference value,
 * and viewToObjectTraversalSpec supplies the traversal for starting at a ContainerView.
 */
package com.vmware.cloud.usgmtr.collect.vc

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.vim25._

import scala.collection.JavaConversions._
import scalaz.Scalaz._

object PropertiesRetriever extends Loggable {

  case class Properties(moref: ManagedObjectReference, propertiesMap: Map[String, AnyRef])

  type PropertyResults = Map[String, Properties]

  def viewToObjectTraversalSpec: TraversalSpec = {
    new TraversalSpec {
      setName("viewToObject")
      setType("ContainerView")
      // Follows the container's view property, and skip false keeps the objects reached there in
      // the results.
      setPath("view")
      setSkip(false)
    }
  }

  def getProperties(vimPort: InternalVimPortType,
                    propCollectorRef: ManagedObjectReference,
                    entity: ManagedObjectReference,
                    properties: Iterable[String],
                    entityType: String,
                    opTraversalSpec: Option[TraversalSpec]): PropertyResults = {

    // specify the list of properties to retrieve
    val propertyFilterSpec = new PropertyFilterSpec() {
      getPropSet.addAll(List(new PropertySpec() {
        // Only the paths listed in properties are fetched, not every property of the type.
        setAll(false)
        getPathSet.addAll(properties)
        setType(entityType)
      }))

      getObjectSet.addAll(List(new ObjectSpec() {
        setObj(entity)
        // With no traversal spec, only the entity itself is examined.
        opTraversalSpec.foreach(spec => getSelectSet.addAll(List(spec)))
      }))
    }

    // Lazy, so the list is only formatted on the error path.
    lazy val fmtProps = properties.toList.mkString(", ")

    val propertiesOrNull =
      try {
        vimPort.retrieveProperties(propCollectorRef, List(propertyFilterSpec))
      } catch {
        // Any failure is logged and passed on to the caller.
        case e: Exception =>
          logError(s"Error calling retrieveProperties for $entityType ($fmtProps)", e)
          throw e
      }

    // process results
    val emptyList = new java.util.ArrayList[ObjectContent]()
    // A null result becomes an empty list, so the method then returns an empty map.
    val objectContentArray = Option(propertiesOrNull) | emptyList

    val props =
      (for {
        objectContent <- objectContentArray
        moref = objectContent.getObj
        managedObjectName = objectContent.getObj.getValue
        // Objects with no property set are dropped, and a repeated reference value keeps the last
        // entry.
        propSet <- Option(objectContent.getPropSet)
      } yield {
        managedObjectName -> Properties(
          moref,
          propSet.map(prop => prop.getName -> prop.getVal).toMap
        )
      }).toMap

    props
  }

}
