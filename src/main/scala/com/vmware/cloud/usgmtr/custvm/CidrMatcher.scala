package com.vmware.cloud.usgmtr.custvm

import com.vmware.cloud.usgmtr.commons.Loggable

/**
  * a simple CIDR matcher for IPv4 addresses
  */

case class CidrMatcher(cidrSpec: String) extends Loggable {

  // note that split takes a regexp, so the separator is escaped with a backslash
  // to be matched literally.
  private def binaryString(nums: String, separator: String = ".", length: Int = 4): String = {
    nums.split("\\" + separator)
      .padTo(length, "0") // pad the end of the arr with 0s
      .map { octet =>
      val s = Integer.parseInt(octet).toBinaryString
      "0" * (8 - s.length) + s // pad start of binary str with 0s
    }.mkString
  }

  def matches(ipAddressArrStr: String): Boolean = {
    // Get the network part of the IP address by truncating it to the desired length
    def netPart(m: String, numMatchBits: Int): String = {
      binaryString(m).substring(0, numMatchBits)
    }

    // Extract network prefix and subnet length
    val parts = cidrSpec.split("/")
    val (matchPart, numMatchBits) =
      (parts(0), if (parts.length == 2) Integer.parseInt(parts(1)) else 32)

    // Returns true at the first comma-separated address inside the range.
    ipAddressArrStr.split(",").foreach(ipAddress => {
      try {
        if (netPart(matchPart, numMatchBits) == netPart(ipAddress, numMatchBits)) {
          return true
        }
      } catch {
        // An unparsable address, or more than 32 bits, counts as no match instead of failing.
        case e:Exception => // ignore
      }
    })
    false
  }

}
