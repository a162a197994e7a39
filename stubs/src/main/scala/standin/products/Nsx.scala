package standin.products

import scala.xml.{Node, NodeSeq}

/**
 * Stand-in NSX Manager (stubs/, see README "Stand-in product servers"): REST XML with Basic
 * credentials on every call (403 when wrong). Edges, virtual wires, IP sets, MAC sets and the
 * firewall configuration are kept as the data file gives them; lists, look-ups by id, activity
 * monitoring, exclusions and security-group members are built from the data.
 */
class Nsx(data: Node, defaultAddress: String) extends StandIn(data, defaultAddress) {
  private def text(n: Node, child: String) = (n \ child).text

  /** items from startIndex, pagesize at most, with NSX's paging info. */
  private def paged(call: Call, items: NodeSeq): NodeSeq = {
    val start = call.param("startIndex").orElse(call.param("startindex")).fold(0)(_.toInt)
    val size = call.param("pagesize").orElse(call.param("pageSize")).fold(256)(_.toInt)
    <pagingInfo><pageSize>{size}</pageSize><startIndex>{start}</startIndex><totalCount>{items.size}</totalCount></pagingInfo> ++
      items.slice(start, start + size)
  }

  private def byObjectId(kind: String, id: String) = (data \ kind).find(text(_, "objectId") == id)

  private def eventControl = data \ "eventControl"

  def serve(call: Call): Unit = call.path match {
    case _ if !call.basic.contains((user, password)) => call.reply(403)

    case List("api", "2.0", "services", "vcconfig") =>
      call.xml(<vcInfo><ipAddress>{attr("vcenter").getOrElse("")}</ipAddress><connected>true</connected></vcInfo>)

    case List("api", "4.0", "edges") =>
      call.xml(<pagedEdgeList><edgePage>{
        paged(call, (data \ "edge").map(e =>
          <edgeSummary><objectId>{text(e, "id")}</objectId><id>{text(e, "id")}</id><name>{text(e, "name")}</name></edgeSummary>))
      }</edgePage></pagedEdgeList>)

    case List("api", "4.0", "edges", id) =>
      (data \ "edge").find(text(_, "id") == id).fold(call.reply(404))(call.xml(_))

    case List("api", "2.0", "vdn", "virtualwires") =>
      call.xml(<virtualWires><dataPage>{paged(call, data \ "virtualWire")}</dataPage></virtualWires>)

    case List("api", "3.0", "ai", "vm") =>
      call.xml(<aiVirtualMachines>{
        eventControl.map(v => <aiVirtualMachine><id>{attr("vm", v).get}</id><name>{attr("name", v).get}</name></aiVirtualMachine>)
      }</aiVirtualMachines>)

    case List("api", "1.0", "eventcontrol", "config", "vm", moId) =>
      val enabled = eventControl.exists(v => attr("vm", v).contains(moId) && attr("enabled", v).contains("true"))
      call.xml(<eventControlConfig><actions><action>
        <type>per_vm_config</type><value>{if (enabled) "enabled" else "disabled"}</value>
      </action></actions></eventControlConfig>)

    case List("api", "4.0", "firewall", "globalroot-0", "config") =>
      call.xml((data \ "firewallConfiguration").headOption.getOrElse(<firewallConfiguration/>))

    case List("api", "2.1", "app", "excludelist") =>
      call.xml(<VshieldAppConfiguration><excludeListConfiguration>{
        (data \ "exclude").map(x => <excludeMember><member><objectId>{attr("vm", x).get}</objectId></member></excludeMember>)
      }</excludeListConfiguration></VshieldAppConfiguration>)

    case List("api", "2.0", "services", "ipset", "scope", "globalroot-0") =>
      call.xml(<list>{data \ "ipset"}</list>)

    case List("api", "2.0", "services", "macset", id) =>
      byObjectId("macset", id).fold(call.reply(404))(call.xml(_))

    case List("api", "2.0", "services", "securitygroup", id, "translation", "virtualmachines") =>
      (data \ "securityGroup").find(attr("id", _).contains(id)).fold(call.reply(404)) { group =>
        call.xml(<vmnodes>{
          (group \ "vm").map(vm => <vmnode><vmId>{attr("id", vm).get}</vmId><vmName>{attr("name", vm).getOrElse("")}</vmName></vmnode>)
        }</vmnodes>)
      }

    case _ => call.reply(404)
  }
}
