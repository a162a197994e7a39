package standin.products

import scala.xml.Node

/**
 * Stand-in Horizon DaaS platform (stubs/, see README "Stand-in product servers"): REST XML below
 * /dt-rest. The platform document names the API version and login path; the login (credentials
 * in the query) answers a token in the Authorization header, which every later call carries.
 */
class Daas(data: Node, defaultAddress: String) extends StandIn(data, defaultAddress) {
  private val version = attr("version").getOrElse("v1")
  private val domain = attr("domain").getOrElse("")

  private def orgs = data \ "organization"

  def serve(call: Call): Unit = call.path match {
    case List("dt-rest", "system", "platform") =>
      call.xml(<DtPlatform><DtVersion id={version}/><loginURI>{s"/$version/auth/login"}</loginURI></DtPlatform>)

    case List("dt-rest", `version`, "auth", "login") if call.method == "POST" =>
      if (call.param("domain").exists(_.equalsIgnoreCase(domain)) && call.param("user").contains(user) &&
        call.param("pw").contains(password)) {
        call.reply(200, headers = Seq("Authorization" -> newSession()))
      } else call.reply(401)

    case _ if !inSession(call, "Authorization") => call.reply(401)

    case List("dt-rest", `version`, "security", "manager", "organizations") =>
      call.xml(<DtOrganizationList>{
        orgs.map(o => <DtOrganization id={attr("id", o).get}><name>{attr("name", o).get}</name></DtOrganization>)
      }</DtOrganizationList>)

    case List("dt-rest", `version`, "infrastructure", "manager", "models") =>
      call.xml(<DtDesktopModelList>{
        (data \ "model").map(m => <DtDesktopModel id={attr("id", m).get}>
          <name>{attr("name", m).get}</name><type>{attr("type", m).getOrElse("")}</type>
          <enabled>{attr("enabled", m).getOrElse("true")}</enabled>
        </DtDesktopModel>)
      }</DtDesktopModelList>)

    case List("dt-rest", `version`, "infrastructure", "manager", "quotas") =>
      call.xml(<DtDesktopModelQuotaList>{
        (data \ "quota").map(q => <DtDesktopModelQuota>
          <desktopModelId>{attr("model", q).get}</desktopModelId><organizationId>{attr("organization", q).get}</organizationId>
          <vmCount>{attr("vmCount", q).get}</vmCount>
        </DtDesktopModelQuota>)
      }</DtDesktopModelQuotaList>)

    case List("dt-rest", `version`, "infrastructure", "manager", "retrieve", "sessionquotafortenant") =>
      orgs.find(o => call.param("orgId") == attr("id", o)).fold(call.reply(404)) { o =>
        call.xml(<DtSessionQuota><orgId>{attr("id", o).get}</orgId><quota>{attr("sessionQuota", o).getOrElse("0")}</quota></DtSessionQuota>)
      }

    case _ => call.reply(404)
  }
}
