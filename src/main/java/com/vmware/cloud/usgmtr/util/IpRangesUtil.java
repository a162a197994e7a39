/*
 * Tests whether an IP address string lies inside a CIDR subnet or an inclusive first-to-last
 * range. IPv4 inputs are rewritten into IPv4-mapped IPv6 form, so one IPv6 library handles both
 * families. Mixing IPv4 and IPv6 inputs returns false.
 */
package com.vmware.cloud.usgmtr.util;

import com.google.common.net.InetAddresses;
import com.googlecode.ipv6.IPv6Address;
import com.googlecode.ipv6.IPv6AddressRange;
import com.googlecode.ipv6.IPv6Network;
import com.googlecode.ipv6.IPv6NetworkMask;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class IpRangesUtil {

  private static final int IPV4_ADDRESS_SIZE = 32;

  private static final int IPV6_ADDRESS_SIZE = 128;

  /**
   * The subnet must be written as address/prefix. Without a slash the [1] index throws, and a
   * non-numeric prefix throws NumberFormatException. Addresses must be literals, because
   * InetAddresses.forString rejects hostnames with IllegalArgumentException.
   */
  public static boolean isIpInSubnet(String ip, String subnet) {
    String networkAddress = subnet.split("/")[0];
    int prefixLength = Integer.parseInt(subnet.split("/")[1]);

    InetAddress networkAddr = InetAddresses.forString(networkAddress);
    InetAddress ipAddr = InetAddresses.forString(ip);

    if (ipAddr instanceof Inet4Address) {
      if (networkAddr instanceof Inet4Address) {
        // IPv4 prefix is shifted by the 96 leading bits of the IPv4-mapped IPv6 form
        IPv6Network network = IPv6Network.fromAddressAndMask(
            IPv6Address.fromString(mapIpv4StringtoIpv6String(networkAddress)),
            IPv6NetworkMask.fromPrefixLength(prefixLength + (IPV6_ADDRESS_SIZE - IPV4_ADDRESS_SIZE)));
        return network.contains(IPv6Address.fromString(mapIpv4StringtoIpv6String(ip)));
      } else {
        return false;
      }
    } else if (ipAddr instanceof Inet6Address) {
      if (networkAddr instanceof Inet6Address) {
        // The IPv6 subnet string is parsed whole by the library, so the prefix parsed above only
        // matters for IPv4.
        IPv6Network ipv6Network = IPv6Network.fromString(subnet);
        return ipv6Network.contains(IPv6Address.fromString(ip));
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * The address, first and last must all be literals of the same family as the address, or the
   * result is false.
   */
  public static boolean isIpInRange(String ip, String first, String last) {
    InetAddress ipAddr = InetAddresses.forString(ip);
    InetAddress firstAddr = InetAddresses.forString(first);
    InetAddress lastAddr = InetAddresses.forString(last);

    if (ipAddr instanceof Inet4Address) {
      if (firstAddr instanceof Inet4Address && lastAddr instanceof Inet4Address) {
        IPv6AddressRange ipRange = IPv6AddressRange.fromFirstAndLast(
            IPv6Address.fromString(mapIpv4StringtoIpv6String(first)),
            IPv6Address.fromString(mapIpv4StringtoIpv6String(last)));
        return ipRange.contains(IPv6Address.fromString(mapIpv4StringtoIpv6String(ip)));
      } else {
        return false;
      }
    } else if (ipAddr instanceof Inet6Address) {
      if (firstAddr instanceof Inet6Address && lastAddr instanceof Inet6Address) {
        IPv6AddressRange ipRange =
            IPv6AddressRange.fromFirstAndLast(IPv6Address.fromString(first), IPv6Address.fromString(last));
        return ipRange.contains(IPv6Address.fromString(ip));
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  // Writes an IPv4 address in its IPv4-mapped IPv6 form
  private static String mapIpv4StringtoIpv6String(String ipv4Address) {
    return "::FFFF:" + ipv4Address;
  }
}
