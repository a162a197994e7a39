/*
 * Pins down IpRangesUtil's membership checks: CIDR subnets for IPv4 and IPv6, ranges that include
 * both ends, no match across address families, and an exception for a subnet given without a
 * prefix length.
 */
package com.vmware.cloud.usgmtr.util

import org.junit.Assert._
import org.junit.Test

class IpRangesUtilTest {

  @Test def subnetHoldsItsAddressesOnly(): Unit = {
    assertTrue(IpRangesUtil.isIpInSubnet("10.1.2.200", "10.1.2.0/24"))
    assertFalse(IpRangesUtil.isIpInSubnet("10.1.3.1", "10.1.2.0/24"))
    assertTrue(IpRangesUtil.isIpInSubnet("2001:db8::1", "2001:db8::/64"))
    assertFalse(IpRangesUtil.isIpInSubnet("2001:db9::1", "2001:db8::/64"))
  }

  @Test def familiesNeverMix(): Unit = {
    assertFalse(IpRangesUtil.isIpInSubnet("10.1.2.3", "2001:db8::/32"))
    assertFalse(IpRangesUtil.isIpInRange("2001:db8::1", "10.0.0.1", "10.0.0.9"))
  }

  @Test def rangeIncludesBothEnds(): Unit = {
    assertTrue(IpRangesUtil.isIpInRange("10.0.0.1", "10.0.0.1", "10.0.0.9"))
    assertTrue(IpRangesUtil.isIpInRange("10.0.0.9", "10.0.0.1", "10.0.0.9"))
    assertFalse(IpRangesUtil.isIpInRange("10.0.0.10", "10.0.0.1", "10.0.0.9"))
  }

  /**
   * A subnet with no "/prefix" makes the check throw instead of answering false.
   */
  @Test(expected = classOf[ArrayIndexOutOfBoundsException])
  def subnetWithoutPrefixThrows(): Unit = IpRangesUtil.isIpInSubnet("10.0.0.1", "10.0.0.0")
}
