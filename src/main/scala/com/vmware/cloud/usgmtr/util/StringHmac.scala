/*
 * Feeds strings into the inherited mac and returns the final digest as lowercase hex.
 */
package com.vmware.cloud.usgmtr.util

class StringHmac extends Hmac {
  override def code: String = {
    // Each byte gives two characters, so a byte of -1 prints as "ff".
    mac.doFinal.map( "%02x".format(_) ).mkString("")
  }

  def updateMac( s : String ) : Unit = {
    mac.update( s.getBytes )
  }
}
