package standin.products

import com.integrien.alive.vm.{EntityType, VMResource}
import com.vmware.vcops.api.{InventoryService, InventoryServiceImpl}
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter

import scala.collection.JavaConverters._
import scala.xml.Node

/**
 * Stand-in vCenter Operations 5 (stubs/, see README "Stand-in product servers"): the inventory
 * service at /vcops-vsphere/api/InventoryService over Spring's HTTP invoker, with Basic
 * credentials (401 when wrong). The inventory is World, its datastores and their VMs.
 */
class Vcops(data: Node, defaultAddress: String) extends StandIn(data, defaultAddress) {
  private def resource(name: String, kind: String, children: Seq[VMResource]) =
    new VMResource(name, new EntityType(kind), children.asJava)

  private val exporter = new SimpleHttpInvokerServiceExporter
  exporter.setServiceInterface(classOf[InventoryService])
  exporter.setService(new InventoryServiceImpl(resource("World", "World", (data \ "datastore").map(ds =>
    resource(attr("name", ds).get, "Datastore", (ds \ "vm").map(vm => resource(attr("name", vm).get, "VM", Nil)))))))
  exporter.afterPropertiesSet()

  def serve(call: Call): Unit = call.path match {
    case _ if !call.basic.contains((user, password)) => call.reply(401)
    case List("vcops-vsphere", "api", "InventoryService") => exporter.handle(call.exchange)
    case _ => call.reply(404)
  }
}
