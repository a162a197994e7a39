package com.vmware.cloud.usgmtr.apimsg

case class VraCertOtherInfo (
  vraServerId:   Int,
  cafeHost:      String,
  cafeUser:      String,
  cafePass:      String) {
    // The password is left out on purpose
    override def toString():String = {
      // Case-class equality, hashing and copy still include cafePass; only this string form omits
      // it.
      s"VraCertOtherInfo(vraServerId: $vraServerId, cafeHost: $cafeHost, cafeUser: $cafeUser)"
    }
  }
