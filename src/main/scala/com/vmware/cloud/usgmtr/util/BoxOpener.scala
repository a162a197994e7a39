/*
 * Adds an implicit open method to a Lift Box, which returns the contained value or throws when the
 * Box is empty.
 */
package com.vmware.cloud.usgmtr.util

import net.liftweb.common.Box

object BoxOpener {

  implicit def boxToBoxOpener[A](box: Box[A]): BoxOpener[A] =
    new BoxOpener(box)

}

class BoxOpener[A](box: Box[A]) {

  def open: A =
    box openOrThrowException ("Always exists")

}
