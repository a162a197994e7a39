package com.vmware.cloud.usgmtr.collect.mngobj

/**
 * Values are fetched in this order, and companions read them back by index.
 */
class ManagedObject(val propertyNames: String*) {
  def names = propertyNames
  // Simple name of the companion object without its trailing "$"
  def classname = {
    val simpleName = getClass.getSimpleName
    simpleName.substring(0, simpleName.length-1)
  }
}
