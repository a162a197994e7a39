/*
 * Exposes a subclass-supplied string collection as an Iterable, with an Option view that is None
 * when empty and chainable bulk adding.
 */
package com.vmware.cloud.usgmtr.report

abstract class RoCriteria extends Iterable[String] {
  
  def coll: collection.Iterable[String]
  
  def add(item: String): Option[String]
  
  def remove(item: String)
  
  def clear()
  
  def iterator: Iterator[String] =
  {
    coll.iterator
  }
  
  def optionVals: Option[Iterable[String]] =
  {
    if (coll.isEmpty) None
    else Some(coll)
  }
  
  def addAll(items: Iterable[String]): RoCriteria =
  {
    // The Option returned by each add is discarded.
    for (item <- items) add(item)
    this
  }
}
