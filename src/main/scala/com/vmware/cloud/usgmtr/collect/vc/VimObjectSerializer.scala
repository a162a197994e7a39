/*
 * Turns vSphere property values into plain Scala values: references become MoRef, arrays of
 * references convert element by element, int arrays become Ints and tag arrays become their keys;
 * anything else passes unchanged.
 */
package com.vmware.cloud.usgmtr.collect.vc

import com.vmware.cloud.usgmtr.apimsg.MoRef
import com.vmware.vim25.{ArrayOfInt, ArrayOfManagedObjectReference, ArrayOfTag, ManagedObjectReference}

import scala.collection.JavaConversions._
import scala.language.postfixOps

object VimObjectSerializer {
  def extractToSerializable(v: Any): Any = v match {
    case ar: ArrayOfManagedObjectReference => ar.getManagedObjectReference.map(x => extractToSerializable(x))
    case m: ManagedObjectReference => MoRef(m.getType, m.getValue)
    // The type ascription unboxes each java.lang.Integer to a Scala Int.
    case ai: ArrayOfInt => ai.getInt.map(x => x: Int)
    case a: ArrayOfTag => a.getTag.map(x => x.getKey) toSeq
    case _ => v
  }
}
