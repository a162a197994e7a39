/*
 * Gives mixing reports the set of product IDs found in the schema's separateProducts.
 */
package com.vmware.cloud.usgmtr.report.defs

trait SeparateProducts {

  val separateProductIds: Set[Int] = {
    import com.vmware.cloud.usgmtr.schema.UmSchema._
    import org.squeryl.PrimitiveTypeMode._

    // Evaluated once per instance at construction; duplicate product IDs collapse into one.
    separateProducts.map(_.productId).toSet
  }

}
