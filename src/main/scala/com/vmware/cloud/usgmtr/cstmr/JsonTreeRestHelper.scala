package com.vmware.cloud.usgmtr.cstmr

import net.liftweb.http.JsonResponse
import net.liftweb.http.rest._
import com.vmware.cloud.usgmtr.vctree._
import net.liftweb.json._
import com.vmware.cloud.usgmtr.schema.UmSchema
import org.squeryl.PrimitiveTypeMode._
import net.liftweb.common.Full
import com.vmware.cloud.usgmtr.ResourceState

/** 
  * Defines a REST endpoint that gets called from the browser to populate the tree
  */
object JsonTreeRestHelper extends RestHelper {
  
  private def nodesToInclude(tree: ResourceTree): Option[Set[Node]] =
    // No filter is needed when nothing is searched and removed nodes are shown anyway; None tells
    // getAsJson to include every node.
    if (ResourceState.searchArg.isEmpty && ResourceState.showRemoved)
      None
    else
      Some(tree.includeNodes(ResourceState.searchArg, ResourceState.showRemoved))

  // Jsonify a given subtree, with the mo id of its root specified by <code>opMoId</code>,
  // or sub-forest if <code>opMoId</code> is <code>None</code>
  def getJson(vcId: Int, opMoId: Option[String]) = {
    // Throws if no tree is loaded for vcId.
    val tree = ResourceState.resourceTree(vcId).get
    tree.getAsJson(opMoId, nodesToInclude(tree))
  }

  serve {
    case Post("tree" :: Nil, req) => {
      val json = req.param("id") match {
        case Full(id) => {
          // check if having a vcId as a prefix
          val (vcId, opMoId) = id.split("\\" + TreeJson.KEY_SEPARATOR) match {
            // The id is either "vcId" for a whole server or "vcId", separator, mo id for one
            // subtree.
            case Array(a, b) => (a.toInt, Some(b))
            case Array(a)    => (a.toInt, None)
          }
          getJson(vcId, opMoId)
        }

        case _ => {

          // build the tree starting with vc servers
          val vcIds = if (ResourceState.showRemoved) {
            UmSchema.vcServers.toSeq.sortBy(_.host).map(_.id)
          } else {
            UmSchema.vcServers.where(s => s.active === true).toSeq.sortBy(_.host).map(_.id)
          }

          // Servers with no loaded resource tree are silently dropped, because the Option from
          // resourceTree is flattened away.
          JArray(vcIds.flatMap(vcId =>
            for (tree <- ResourceState.resourceTree(vcId)) yield
              tree.getTopNodeAsJson(
                ResourceState.showDatastore,
                ResourceState.showHost,
                ResourceState.showVM,
                nodesToInclude(tree))).toList)
        }
      }
      JsonResponse(parse(pretty(render(json))))
    }
  }
}
