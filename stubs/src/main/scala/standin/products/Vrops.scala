package standin.products

import net.liftweb.json.JsonAST._
import net.liftweb.json.JsonDSL._

import scala.xml.Node

/**
 * Stand-in vRealize Operations (stubs/, see README "Stand-in product servers"): the suite-api
 * below /suite-api/api, and the current version below /suite-api/internal too (a 6.0.0 release
 * serves its edition as "vcopsEdition" below /suite-api/internal only), with Basic credentials
 * on every call (401 when wrong). Answers are JSON when the Accept header asks for it, else XML;
 * the licensing edition is always JSON. Resource lists are paged (page from 0, pageSize up to
 * maxPageSize).
 */
class Vrops(data: Node, defaultAddress: String) extends StandIn(data, defaultAddress) {
  private val maxPageSize = attr("maxPageSize").fold(1000)(_.toInt)
  private val release600 = attr("releaseName").exists(_.endsWith(" 6.0.0"))

  private case class Resource(kind: String, health: String, ids: Seq[(String, String)])

  private def vm(v: Node) = Resource("VirtualMachine", attr("health", v).getOrElse("GREEN"), Seq(
    "VMEntityName" -> attr("name", v).get, "VMEntityObjectID" -> attr("moId", v).get,
    "VMEntityVCID" -> attr("vcUuid", v).get))

  /** An adapter's datacenter, which carries the vCenter's UUID. */
  private def datacenter(a: Node) = Resource("Datacenter", "GREEN", Seq(
    "VMEntityName" -> "Datacenter", "VMEntityObjectID" -> "datacenter-1", "VMEntityVCID" -> attr("vcUuid", a).get))

  private def wantsJson(call: Call) = call.header("Accept").exists(_.contains("json"))

  private def resources(call: Call, all: Seq[Resource]): Unit = {
    val page = call.param("page").fold(0)(_.toInt)
    val pageSize = call.param("pageSize").fold(maxPageSize)(_.toInt).min(maxPageSize)
    val items = all.slice(page * pageSize, (page + 1) * pageSize)
    if (wantsJson(call))
      call.json(("pageInfo" -> ("totalCount" -> all.size) ~ ("page" -> page) ~ ("pageSize" -> pageSize)) ~
        ("resourceList" -> JArray(items.toList.map(r =>
          ("resourceKey" -> ("adapterKindKey" -> "VMWARE") ~ ("resourceKindKey" -> r.kind) ~
            ("resourceIdentifiers" -> JArray(r.ids.toList.map { case (t, v) => ("identifierType" -> ("name" -> t)) ~ ("value" -> v) }))) ~
            ("resourceHealth" -> r.health)))))
    else
      call.xml(<resources>
        <pageInfo totalCount={all.size.toString} page={page.toString} pageSize={pageSize.toString}/>{
          items.map(r => <resource><resourceKey><adapterKindKey>VMWARE</adapterKindKey><resourceKindKey>{r.kind}</resourceKindKey>
            <resourceIdentifiers>{r.ids.map { case (t, v) =>
              <resourceIdentifier><identifierType name={t}/><value>{v}</value></resourceIdentifier>
            }}</resourceIdentifiers></resourceKey><resourceHealth>{r.health}</resourceHealth></resource>)
        }</resources>)
  }

  def serve(call: Call): Unit = call.path match {
    case _ if !call.basic.contains((user, password)) => call.reply(401)

    case List("suite-api", "api" | "internal", "versions", "current") =>
      val (release, build) = (attr("releaseName").getOrElse(""), attr("buildNumber").getOrElse(""))
      if (wantsJson(call)) call.json(("releaseName" -> release) ~ ("buildNumber" -> build))
      else call.xml(<version><releaseName>{release}</releaseName><buildNumber>{build}</buildNumber></version>)

    case List("suite-api", "api", "licensing", "edition") if !release600 =>
      call.json("productEdition" -> attr("edition").getOrElse(""))

    case List("suite-api", "internal", "licensing", "edition") if release600 =>
      call.json("vcopsEdition" -> attr("edition").getOrElse(""))

    case List("suite-api", "api", "resources") =>
      val healths = call.params.collect { case ("resourceHealth", h) => h }
      val kindOk = call.param("adapterKind").forall(_ == "VMWARE") && call.param("resourceKind").forall(_ == "VirtualMachine")
      resources(call, if (kindOk) (data \ "vm").map(vm).filter(r => healths.isEmpty || healths.contains(r.health)) else Nil)

    case List("suite-api", "api", "adapters") =>
      val adapters = if (call.param("adapterKindKey").forall(_ == "VMWARE")) data \ "adapter" else Nil
      call.json("adapterInstancesInfoDto" -> JArray(adapters.toList.map(a => ("id" -> attr("id", a).get): JValue)))

    case List("suite-api", "api", "adapters", id, "resources") =>
      (data \ "adapter").find(attr("id", _).contains(id)).fold(call.reply(404)) { a =>
        resources(call, datacenter(a) +: (data \ "vm").filter(v => attr("vcUuid", v) == attr("vcUuid", a)).map(vm))
      }

    case List("suite-api", "api", "deployment", "licenses") =>
      call.json("solutionLicenses" -> JArray(attr("licenseKey").toList.map(k => ("licenseKey" -> k): JValue)))

    case _ => call.reply(404)
  }
}
