/*
 * Maps customer rows for Squeryl, with a lazy link to each customer's locations, and offers
 * companion helpers to delete a customer with its dependent rows, find one by name, and
 * bulk-insert names not yet stored.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode.__thisDsl
import org.squeryl.PrimitiveTypeMode.string2ScalarString
import org.squeryl.PrimitiveTypeMode.traversableOfString2ListString
import org.squeryl.PrimitiveTypeMode.view2QueryAll
import org.squeryl.dsl.OneToMany

import scalaz._
import Scalaz._

case class Customer(id: Int = 0, providerId: Int, name: String) extends KeyedEntity[Int] {
  lazy val locations: OneToMany[CustomerLocation] = UmSchema.customerToLocations.left(this)

  override def toString(): String = name
}

object Customer {
  def delete(id: Int): Boolean = {
    // Gives true after all deletes when the id exists; scalaz `| false` yields false when lookup
    // finds nothing. Dependent tables are cleared before the customer row itself.
    UmSchema.customers.lookup(id).map { _ =>
      import org.squeryl.PrimitiveTypeMode._
      UmSchema.customerVms.deleteWhere(x => x.customerId === id)
      UmSchema.customerVmRules.deleteWhere(x => x.customerId === id)
      UmSchema.customerLocations.deleteWhere(x => x.customerId === id)
      UmSchema.vcdServerCustomers.deleteWhere(x => x.customerId === id)
      UmSchema.customers.deleteWhere(x => x.id === id)
      true
    } | false
  }

  def getByName(name: String): Option[Customer] = {
    import org.squeryl.PrimitiveTypeMode._
    UmSchema.customers.where(_.name === name).headOption
  }

  def createNewCustomerRows(providerId: Int, customerNames: Iterable[String]): Iterable[Customer] = {
    // Names are collected across every provider, so a name stored under any provider is not
    // inserted again; given names a and b with a existing, only b is inserted.
    val existingCustomerNames = UmSchema.customers.map(_.name).toSet
    (customerNames.toSet -- existingCustomerNames).map(name => UmSchema.customers.insert(Customer(0, providerId, name)))
    // Returns every row matching the given names, both new and preexisting, whatever their
    // provider.
    UmSchema.customers.where(k => k.name in customerNames)
  }
}
