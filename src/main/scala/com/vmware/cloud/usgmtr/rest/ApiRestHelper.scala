/*
 * ApiRestHelper maps each verb and path under /api to one DAO call. Bodies are read by xml or
 * text, which turn a missing or unreadable body into a 400 before the DAO is called. The apply
 * override also turns a scalaxb ParserFailure into a 400. Numeric ids are taken from the path with
 * AsInt.
 */
package com.vmware.cloud.usgmtr.rest

import java.nio.charset.StandardCharsets.UTF_8

import scala.xml.Node

import com.vmware.cloud.usgmtr.cstmr.ExporterImporter
import com.vmware.cloud.usgmtr.rest.dao._
import net.liftweb.common.{Box, Failure, Full}
import net.liftweb.http.rest.RestHelper
import net.liftweb.http.{LiftResponse, Req}
import net.liftweb.util.BasicTypesHelpers.AsInt
import scalaxb.ParserFailure

/**
 * The REST API: each verb on /api/... to its DAO (rest.dao), bodies and answers in the XML of
 * rest.entities. Boot serves it statelessly, in its per-request transaction.
 */
object ApiRestHelper extends RestHelper {
  import ApiParts._

  // Cases are tried in order. AsInt matches only a segment that parses as an integer, so a path
  // such as /api/customer/abc matches no case and RestHelper does not handle it.
  serve {
    case Get(Api :: Customer :: Nil, _) => CustomersDao.get()
    // This literal segment cannot clash with the id route below it, since "export" is not an
    // integer.
    case Get(Api :: Customer :: "export" :: Nil, _) =>
      CustomersDao.export("customers", ExporterImporter.exportCustomersAndRules)
    case Get(Api :: Customer :: AsInt(id) :: Nil, _) => CustomersDao.get(id)
    case Get(Api :: Customer :: AsInt(id) :: "rules" :: Nil, _) => CustomersDao.getCustomerRules(id)
    case Post(Api :: Customer :: Nil, req) => xml(req)(CustomersDao.makeCustomer(None, _))
    // Import is the only route whose body is read as text rather than XML; the body is passed to
    // the DAO whole.
    case Post(Api :: Customer :: "import" :: Nil, req) => text(req)(CustomersDao.importCustomers)
    case Put(Api :: Customer :: AsInt(id) :: Nil, req) => xml(req)(CustomersDao.makeCustomer(Some(id), _))
    case Delete(Api :: Customer :: AsInt(id) :: Nil, _) => CustomersDao.delete(id)

    case Get(Api :: Rule :: Nil, _) => RulesDao.get
    case Get(Api :: Rule :: AsInt(id) :: Nil, _) => RulesDao.get(id)
    case Post(Api :: Rule :: Nil, req) => xml(req)(RulesDao.add)
    case Put(Api :: Rule :: AsInt(id) :: Nil, req) => xml(req)(RulesDao.update(id, _))
    case Delete(Api :: Rule :: AsInt(id) :: Nil, _) => RulesDao.delete(id)

    // The singular path calls get() and the plural path calls getAll(); these are different DAO
    // methods.
    case Get(Api :: Provider :: Nil, _) => ProvidersDao.get()
    case Get(Api :: Providers :: Nil, _) => ProvidersDao.getAll()
    // POST and PUT share one path without an id; only the create flag tells the DAO whether to add
    // or change.
    case Post(Api :: Provider :: Nil, req) => xml(req)(ProvidersDao.save(_, create = true))
    case Put(Api :: Provider :: Nil, req) => xml(req)(ProvidersDao.save(_, create = false))

    case Get(Api :: Report :: Nil, _) => ReportsDao.getAllReports
    // This is the only route that hands the whole request to its DAO.
    case Get(Api :: Report :: AsInt(id) :: Nil, req) => ReportsDao.getReport(req, id)

    case Get(Api :: AutoReportingSet :: Nil, _) => AutoReportingDao.getReportSets()
    case Get(Api :: AutoReportingSet :: AsInt(id) :: Nil, _) => AutoReportingDao.getReportSet(id)
    case Post(Api :: AutoReportingSet :: Nil, req) => xml(req)(AutoReportingDao.addReportSet)
    case Put(Api :: AutoReportingSet :: AsInt(id) :: Nil, req) => xml(req)(AutoReportingDao.updateReportSet(id, _))
    case Delete(Api :: AutoReportingSet :: AsInt(id) :: Nil, _) => AutoReportingDao.deleteReportSet(id)

    case Get(Api :: Products :: VcServers :: Nil, _) => VcDao.get
    case Get(Api :: Products :: VcServers :: AsInt(id) :: Nil, _) => VcDao.get(id)
    case Post(Api :: Products :: VcServers :: Nil, req) => xml(req)(VcDao.add)
    case Put(Api :: Products :: VcServers :: AsInt(id) :: Nil, req) => xml(req)(VcDao.change(id, _))
    case Delete(Api :: Products :: VcServers :: AsInt(id) :: Nil, _) => VcDao.delete(id)

    case Get(Api :: Products :: VcdServers :: Nil, _) => VcdDao.get
    case Get(Api :: Products :: VcdServers :: AsInt(id) :: Nil, _) => VcdDao.get(id)
    case Post(Api :: Products :: VcdServers :: Nil, req) => xml(req)(VcdDao.add)
    case Put(Api :: Products :: VcdServers :: AsInt(id) :: Nil, req) => xml(req)(VcdDao.change(id, _))
    case Delete(Api :: Products :: VcdServers :: AsInt(id) :: Nil, _) => VcdDao.delete(id)

    case Get(Api :: Products :: VraServers :: Nil, _) => VraDao.get()
    case Get(Api :: Products :: VraServers :: AsInt(id) :: Nil, _) => VraDao.get(id)
    // VRA and NSX share one addOrUpdate method: None on POST adds a server, and Some(id) from the
    // PUT path changes that one.
    case Post(Api :: Products :: VraServers :: Nil, req) => xml(req)(VraDao.addOrUpdate(_, None))
    case Put(Api :: Products :: VraServers :: AsInt(id) :: Nil, req) => xml(req)(VraDao.addOrUpdate(_, Some(id)))
    case Delete(Api :: Products :: VraServers :: AsInt(id) :: Nil, _) => VraDao.delete(id)

    case Get(Api :: Products :: NsxServers :: Nil, _) => NsxDao.get()
    case Get(Api :: Products :: NsxServers :: AsInt(id) :: Nil, _) => NsxDao.get(id)
    case Post(Api :: Products :: NsxServers :: Nil, req) => xml(req)(NsxDao.addOrUpdate(_, None))
    case Put(Api :: Products :: NsxServers :: AsInt(id) :: Nil, req) => xml(req)(NsxDao.addOrUpdate(_, Some(id)))
    case Delete(Api :: Products :: NsxServers :: AsInt(id) :: Nil, _) => NsxDao.delete(id)

    case Get(Api :: Products :: HorizonDaas :: Nil, _) => DesktoneSrvDao.get()
    case Get(Api :: Products :: HorizonDaas :: AsInt(id) :: Nil, _) => DesktoneSrvDao.get(id)
    case Post(Api :: Products :: HorizonDaas :: Nil, req) => xml(req)(DesktoneSrvDao.add)
    case Put(Api :: Products :: HorizonDaas :: AsInt(id) :: Nil, req) => xml(req)(DesktoneSrvDao.change(id, _))
    case Delete(Api :: Products :: HorizonDaas :: AsInt(id) :: Nil, _) => DesktoneSrvDao.delete(id)

    // Operations servers have only a listing and a credentials PUT; there is no POST or DELETE
    // route for them.
    case Get(Api :: Products :: VcOpsServers :: Nil, _) => VcOpsDao.get
    case Put(Api :: Products :: VcOpsServers :: AsInt(id) :: Nil, req) => xml(req)(VcOpsDao.credentials(id, _))
  }

  /** The DAO's answer to the request's XML body; 400 when the body is not XML. */
  private def xml(req: Req)(dao: Node => LiftResponse): LiftResponse = req.xml match {
    // Full means the body parsed as XML, and only then does the DAO run.
    case Full(body) => dao(body)
    // On a Failure, the parser's message becomes the 400 text.
    case Failure(message, _, _) => BadRequestResponse(message)
    // This covers Empty, as when there is no body at all.
    case _ => BadRequestResponse("An XML body is required")
  }

  /** The DAO's answer to the request's body as text. */
  private def text(req: Req)(dao: String => LiftResponse): LiftResponse =
    // The raw bytes are decoded as UTF-8. An Empty or Failure body goes to openOr and gives the
    // 400.
    req.body.map(b => dao(new String(b, UTF_8))) openOr BadRequestResponse("A body is required")

  /** A body that does not hold the DAO's entity (scalaxb.ParserFailure, where the DAO lets it escape) is a 400. */
  override def apply(in: Req): () => Box[LiftResponse] =
    // Only a ParserFailure thrown while super.apply runs is caught; it becomes a response function
    // yielding a 400 with the exception's message. Other exceptions pass on unchanged.
    try super.apply(in) catch { case e: ParserFailure => () => Full(BadRequestResponse(e.getMessage)) }
}
