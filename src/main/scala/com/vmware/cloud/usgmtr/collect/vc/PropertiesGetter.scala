package com.vmware.cloud.usgmtr.collect.vc

import com.vmware.cloud.usgmtr.collect.vc.PropertiesRetriever._
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.vim25._

import java.util

case class PropertiesGetter(props: Properties, names: Seq[String]) extends Loggable {
  def apply(index: Int): PropertyGetter = getters(index)

  /**
   * Only names passed in are keys, and any other name throws NoSuchElementException. Duplicate
   * names map to equal getters.
   */
  def apply(name: String): PropertyGetter = gettersByName(name)

  private val getters = names.map(PropertyGetter(props, _))
  private val gettersByName = names.zip(getters).toMap

  case class PropertyGetter(props: Properties, propertyName: String) {
    // Value of the property, if it was returned.
    val opPropertyVal: Option[AnyRef] = props.propertiesMap.get(propertyName)

    // The value cast to the requested type, if present.
    def ov[A]: Option[A] = opPropertyVal.map(_.asInstanceOf[A])

    // Cast the contents to some supplied type; logs an error first when the property is missing.
    def v[A]: A = {
      def fmt(vals: Iterable[_]): String = vals.mkString("(", ", ", ")")

      if (opPropertyVal.isEmpty) {
        logError(s"""Expected property "$propertyName" not found in returned properties ${fmt(props.propertiesMap.keys)}. Requested properties ${fmt(names)}""")
      }
      // A missing property still throws NoSuchElementException here after the log. The cast to an
      // erased A is unchecked, so a wrong type fails only where the caller uses the value.
      opPropertyVal.get.asInstanceOf[A]
    }

    // MoRefs are stored in ManagedObjectReference instances.
    def ovMo: Option[String] = ov[ManagedObjectReference].map(_.getValue)

    // MoRefs are stored in ManagedObjectReference instances.
    def vMo: String = v[ManagedObjectReference].getValue

    // Unwraps an ArrayOfManagedObjectReference, treating a missing list as empty.
    def orefs: Option[java.util.List[ManagedObjectReference]] = {
      opPropertyVal.map(_.asInstanceOf[ArrayOfManagedObjectReference]).
          map(x => Option(x.getManagedObjectReference).getOrElse(new util.ArrayList[ManagedObjectReference]()))
    }

    /**
     * Throws when the property is absent, while a present property with no list yields an empty
     * list.
     */
    def refs: java.util.List[ManagedObjectReference] = orefs.get
  }
}
