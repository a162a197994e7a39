/*
 * Shortens exception messages: unknown-host and no-route errors become fixed phrases, and connect
 * and login faults keep only the text after the exception name.
 */
package com.vmware.cloud.usgmtr.collect.vc.events

object ErrorShortener {
  val uh = """.*java\.net\.UnknownHostException.*""".r
  val cr = """.*java\.net\.ConnectException\: (.*)""".r
  val il = """.*com\.vmware\.vim25\.InvalidLoginFaultMsg\: (.*)""".r
  val badCred = "incorrect user name or password"
  val nr = """.*java\.net\.NoRouteToHostException.*""".r

  def shorten(msg: String) : String = {
    msg match {
      case uh() => "Unknown host"
      // The check ignores case, so any login fault about bad credentials becomes "Incorrect user
      // name or password"; other login text is kept as is.
      case il(ilm) => if (ilm.toLowerCase.contains(badCred)) {
        badCred.capitalize
      } else {
        ilm
      }
      case cr(crm) => crm
      case nr() => "No route to host"
      case _ => msg
    }
  }
}
