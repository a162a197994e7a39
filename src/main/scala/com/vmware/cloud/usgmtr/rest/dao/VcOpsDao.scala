package com.vmware.cloud.usgmtr.rest.dao

import com.vmware.cloud.usgmtr.model
import net.liftweb.http.{XmlResponse, NoContentResponse}

/**
 * DAO class for reading/writing VcOpsServer entity
 */

object VcOpsDao {
  import com.vmware.cloud.usgmtr.rest.BadRequestResponse
  import com.vmware.cloud.usgmtr.rest.entities._
  import com.vmware.cloud.usgmtr.schema.VcopsServer
  import org.squeryl.PrimitiveTypeMode._
  import scalaxb.ParserFailure

  def get = XmlResponse(
    <vcOpsServers>{com.vmware.cloud.usgmtr.schema.UmSchema.vcopsServers map sToXml}</vcOpsServers>)

  private def sToXml(s: VcopsServer): scala.xml.Node = {
    val e = VcOpsServer(s.id, s.host, s.userName, s.active, s.version)
    scalaxb.toXML[VcOpsServer](e, None, Some("vcOpsServer"), defaultScope).head
  }

  def credentials(id: Int, xml: scala.xml.Node) =
    try {
      val doc = scalaxb.fromXML[VcOpsCredentials](xml)
      model.VcOpsServer.saveAndRequestValidation(id, doc.username, doc.password)
      new NoContentResponse()
    } catch {
      case e: ParserFailure => new BadRequestResponse(e.getMessage)
    }
}
