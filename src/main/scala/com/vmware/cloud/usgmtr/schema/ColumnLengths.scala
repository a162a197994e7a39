/*
 * Maps each field name to its declared length, reading every field annotated with ColumnBase in
 * the class that the given companion belongs to.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.annotations.ColumnBase

// Reflection is expensive so initialize instances of this in variables
case class ColumnLengths(companionClass:Class[_]) {
  val cn = companionClass.getCanonicalName
  /**
   * Drops the trailing "$" of the companion's name, so "a.Foo$" becomes "a.Foo".
   */
  val classnameWithout$ = cn.substring(0, cn.length - 1)

  private val columnLengthsByName =
    Class.forName(classnameWithout$).getDeclaredFields.flatMap { field =>
      Option(field.getAnnotation(classOf[ColumnBase])).map { columnAnnot => field.getName -> columnAnnot.length() }
    }.toMap

  /**
   * A name with no annotated field throws NoSuchElementException.
   */
  def apply(name:String) = columnLengthsByName(name)
}
