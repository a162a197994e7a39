/*
 * Models a managed object property change with typed accessors for its optional value.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.vim25.PropertyChangeOp

// Represents a EVDATIX managed object property in-memory
case class MoProperty(name: String, propertyChangeOp: PropertyChangeOp, opValue: Option[AnyRef]) {
   def getOpVal[A]: Option[A] = opValue.map(_.asInstanceOf[A])

   def getVal[A]: A = {
      opValue match {
         case Some(v) => v.asInstanceOf[A]
         // An absent value raises MoPropertyNotSet; use getOpVal when the property may be unset.
         case None => throw MoPropertyNotSet(name)
      }
   }

   override def toString(): String = s"\n\t${name}\t${propertyChangeOp}\t${opValue.getOrElse("[Unset]")}"
}
