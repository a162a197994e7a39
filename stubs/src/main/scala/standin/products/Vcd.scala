package standin.products

import scala.xml.Node

/**
 * Stand-in vCloud Director (stubs/, see README "Stand-in product servers"): REST XML below /api,
 * a session from "POST /api/sessions" with Basic credentials of user@System, paged record queries
 * (adminVApp, adminOrgVdc, cell) and the organisations' replication links.
 */
class Vcd(data: Node, defaultAddress: String) extends StandIn(data, defaultAddress) {
  private val AuthHeader = "x-vcloud-authorization"
  private val login = if (user.contains("@")) user else user + "@System"
  private val maxPageSize = attr("maxPageSize").fold(128)(_.toInt)

  private val orgs = data \ "org"
  private def id(n: Node) = attr("id", n).getOrElse(attr("name", n).get)
  private def orgHref(org: Node) = s"$base/api/org/${id(org)}"
  private def vdcHref(vdc: Node) = s"$base/api/vdc/${id(vdc)}"

  private def vdcs = for (org <- orgs; vdc <- org \ "vdc") yield (org, vdc)

  private def records(kind: String): Seq[Node] = kind match {
    case "adminVApp" =>
      for ((_, vdc) <- vdcs; vapp <- vdc \ "vapp")
        yield <AdminVAppRecord name={attr("name", vapp).orNull} vdc={vdcHref(vdc)}
                               numberOfVMs={attr("vms", vapp).getOrElse("0")}/>
    case "adminOrgVdc" =>
      for ((org, vdc) <- vdcs)
        yield <AdminVdcRecord name={attr("name", vdc).get} href={vdcHref(vdc)} org={orgHref(org)}
                              orgName={attr("name", org).get} numberOfVApps={(vdc \ "vapp").size.toString}/>
    case "cell" => Seq(<CellRecord name="cell" version={attr("version").getOrElse("")}/>)
    case _ => throw new IllegalArgumentException(s"no query type $kind")
  }

  def serve(call: Call): Unit = call.path match {
    case List("api", "sessions") if call.method == "POST" =>
      if (call.basic.contains((login, password))) {
        call.reply(200, <Session user={user} org="System"/>.toString, headers = Seq(AuthHeader -> newSession()))
      } else call.reply(401)

    case _ if !inSession(call, AuthHeader) => call.reply(401)

    case List("api", "admin", "extension", "settings", "license") =>
      call.xml(<LicenseSettings><SerialNumber>{attr("serial").getOrElse("")}</SerialNumber></LicenseSettings>)

    case List("api", "admin", "extension", "vimServerReferences", "query") =>
      call.xml(<QueryResultRecords>{
        (data \ "vcenter").map(vc => <VirtualCenterRecord name={attr("name", vc).orNull} url={attr("url", vc).get}/>)
      }</QueryResultRecords>)

    case List("api", "query") =>
      val all = records(call.param("type").getOrElse(""))
      val pageSize = call.param("pageSize").fold(25)(_.toInt).min(maxPageSize)
      val page = call.param("page").fold(1)(_.toInt)
      call.xml(<QueryResultRecords total={all.size.toString} pageSize={pageSize.toString} page={page.toString}>{
        all.slice((page - 1) * pageSize, page * pageSize)
      }</QueryResultRecords>)

    case List("api", "org") =>
      call.xml(<OrgList>{
        orgs.map(org => <Org href={orgHref(org)} name={attr("name", org).get} type="application/vnd.vmware.vcloud.org+xml"/>)
      }</OrgList>)

    case List("api", "org", orgId) =>
      orgs.find(id(_) == orgId).fold(call.reply(404)) { org =>
        call.xml(<Org href={orgHref(org)} name={attr("name", org).get}>{
          attr("replications", org).toSeq.map(_ => <Link rel="down:replications" href={orgHref(org) + "/replications"}
                                                        type="application/vnd.vmware.vcloud.query.references+xml"/>)
        }</Org>)
      }

    case List("api", "org", orgId, "replications") =>
      orgs.find(id(_) == orgId).flatMap(attr("replications", _)).fold(call.reply(404)) { total =>
        call.xml(<References total={total}/>)
      }

    case _ => call.reply(404)
  }
}
