/*
 * Turns a server type named in the template text into its product name.
 */
package com.vmware.cloud.usgmtr
package snippet

import scala.xml.{NodeSeq, Text}

import com.vmware.cloud.usgmtr.commons.Products
import com.vmware.cloud.usgmtr.commons.ServerType

class Names {
  def render(ns: NodeSeq) = Text(
    try {
      Products.names(ServerType.withName(ns.text))
    } catch {
      // Any lookup failure, such as an unknown name, yields the sorted list of valid types.
      case _: Exception ⇒ "Value must be one of " + ServerType.values.toSeq.sorted.mkString(", ")
    })
}
