/*
 * Matches each call's path in order: the login first, then a 401 for any call without a token from
 * newSession, then JSON answers built from this section's attributes, with replication pages never
 * longer than maxLimit.
 */
package standin.products

import net.liftweb.json.JsonAST._
import net.liftweb.json.JsonDSL._
import net.liftweb.json.{compact, parse, render}

import scala.xml.Node

/**
 * Stand-in vCloud Availability (stubs/, see README "Stand-in product servers"): REST JSON. "POST
 * /sessions" with a local user's credentials answers a token in X-VCAV-Auth, which every later
 * call carries; VM replications are paged by limit and offset.
 */
class Vcav(data: Node, defaultAddress: String) extends StandIn(data, defaultAddress) {
  private val AuthHeader = "X-VCAV-Auth"
  private val maxLimit = attr("maxLimit").fold(100)(_.toInt)

  def serve(call: Call): Unit = call.path match {
    case List("sessions") if call.method == "POST" =>
      val login = parse(call.body)
      if (login \ "type" == JString("localUser") && login \ "localUser" == JString(user) &&
        login \ "localPassword" == JString(password)) {
        call.reply(200, compact(render("user" -> user)), "application/json", Seq(AuthHeader -> newSession()))
      } else call.reply(401)

    case _ if !inSession(call, AuthHeader) => call.reply(401)

    case List("diagnostics", "health") =>
      call.json("buildVersion" -> attr("buildVersion").getOrElse(""))

    case List("vc-sites") =>
      call.json(JArray((data \ "site").toList.map(s => ("site" -> attr("name", s).get): JValue)))

    case List("vm-replications") =>
      val all = data \ "replication"
      val limit = call.param("limit").fold(maxLimit)(_.toInt).min(maxLimit)
      val offset = call.param("offset").fold(0)(_.toInt)
      call.json(("total" -> all.size) ~ ("limit" -> limit) ~ ("offset" -> offset) ~
        ("items" -> JArray(all.slice(offset, offset + limit).toList.map(r =>
          ("vmName" -> attr("vmName", r).get) ~
            ("vmId" -> attr("vmId", r).fold[JValue](JNull)(JString)) ~
            ("source" -> ("site" -> attr("source", r).get)) ~
            ("destination" -> ("site" -> attr("destination", r).get)) ~
            ("isMigration" -> attr("isMigration", r).contains("true"))))))

    case _ => call.reply(404)
  }
}
