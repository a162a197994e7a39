/*
 * Pairs each customer with its optional location through a left outer join, and saves or deletes a
 * customer together with its location. Save writes the customer row before its location, which
 * then takes customer.id as its customerId.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.PrimitiveTypeMode.int2ScalarInt
import org.squeryl.PrimitiveTypeMode.join
import org.squeryl.PrimitiveTypeMode.optionInt2ScalarInt
import org.squeryl.PrimitiveTypeMode.queryable2JoinPrecursor
import org.squeryl.PrimitiveTypeMode.select
import org.squeryl.PrimitiveTypeMode.string2ScalarString
import org.squeryl.PrimitiveTypeMode.where
import org.squeryl.PrimitiveTypeMode.__thisDsl

import UmSchema.customerLocations
import UmSchema.customers

case class CustomerWithLocation(customer: Customer, opLocation: Option[CustomerLocation])

object CustomerWithLocation {
   /**
    * Customers are ordered by name, and a customer with no location gets None.
    */
   def getAll(): Seq[CustomerWithLocation] = join(customers, customerLocations.leftOuter) { (c, l) =>
      select(CustomerWithLocation(c, l))
         .orderBy(c.name)
         .on(c.id === l.map(_.customerId))
   }.toSeq

   def getById(id: Int): Option[CustomerWithLocation] = join(customers, customerLocations.leftOuter) { (c, l) =>
      where(c.id === id)
         .select(CustomerWithLocation(c, l))
         .on(c.id === l.map(_.customerId))
   }.headOption

   def save(customer: Customer, opLocation: Option[CustomerLocation]): Unit = {
      if (customer.id == 0) {
         // new entities
         customers.insert(customer)
      } else {
         // previous entity is being modified
         customerLocations.deleteWhere(l => l.customerId === customer.id and l.id <> opLocation.fold(0)(_.id))
         customers.update(customer)
      }

      opLocation.foreach { location =>
         val updatedLoc = location.copy(customerId = customer.id)
         // An id of 0 marks an unsaved location: 0 is inserted, 7 is updated.
         if (updatedLoc.id == 0) {
            customerLocations.insert(updatedLoc)
         } else {
            customerLocations.update(updatedLoc)
         }
      }
   }

   def delete(id: Int): Int = {
      // Locations go first so none still point at a removed customer id; the result counts deleted
      // customer rows.
      customerLocations.deleteWhere(l => l.customerId === id)
      customers.deleteWhere(c => c.id === id)
   }
}
