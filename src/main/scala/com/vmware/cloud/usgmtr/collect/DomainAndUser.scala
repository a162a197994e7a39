package com.vmware.cloud.usgmtr.collect

/***
 * Trait to split vSphere username to domain and user
 */
trait DomainAndUser {

  /***
   * Split domain and user
   * vSphere username returned from APIs are in <domain>\<username> format
   * @param name : value
   * @return Tuple2[String, String] = (domain,username)
   */
  def splitDomainAndUser(name: String): Tuple2[String, String] = {
    val s = name.split('\\')
    // A name with no backslash gets domain "localhost". Any segments after the second are dropped.
    if (s.size == 1) ("localhost", s(0)) else (s(0), s(1))
  }
}
