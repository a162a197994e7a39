package com.vmware.cloud.usgmtr.rest.dao

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.report.defs.ReportDefinitions
import com.vmware.cloud.usgmtr.report._
import com.vmware.cloud.usgmtr.rest._
import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.cloud.usgmtr.util.ModelToXml
import net.liftweb.http.{NotFoundResponse, XmlResponse, Req, LiftResponse}
import org.squeryl.PrimitiveTypeMode._
import org.scala_tools.time.Imports.DateTime

object ReportsDao extends Loggable {

  def getReport(req: Req, reportId: Int): LiftResponse = {
    import ReportDefinitions.apiReportIdsToReports
    // All values given for a request parameter, or none when it is absent
    def rcodes(key: String): List[String] = req.params.get(key).getOrElse(Nil)
    apiReportIdsToReports.get(reportId) match {
      case None =>
        new NotFoundResponse("No report with ID " + reportId)
      case Some(report) =>
        providers.headOption match {
          case None =>
            new BadRequestResponse("Service provider information is missing from Manage Page")
          case Some(provider) =>
            val dateExtractor = new DateExtractor(req.params)
            val (opDateFrom, opDateTo) = (dateExtractor.extract("dateFrom"), dateExtractor.extract("dateTo"))
            (opDateFrom, opDateTo) match {
              case (Some(dateFrom), Some(dateTo)) =>
                if (report.usesSingleMonthSelection && !datesOkForSingleMonthSelection(dateFrom, dateTo)) {
                  new BadRequestResponse("dateFrom and dateTo must specify a single, whole month")
                } else {
                  MatchingTableObjects.get(req, "licenseSet", licenseSets, _.name) match {
                    case Right(error) => new BadRequestResponse(error)
                    case Left(opLicenseSets) =>
                      MatchingTableObjects.get(req, "customerName", customers, _.name) match {
                        case Right(error) => new BadRequestResponse(error)
                        case Left(customers) =>
                          var toZip = false
                          var showAnonymizedCustomerName = false
                          try {
                            req.params.get("toZip").foreach(e => toZip = e.head.toBoolean)
                            req.params.get("addAnonymizedCustomerName").foreach(e => showAnonymizedCustomerName = e.head.toBoolean)
                            ReportStreamingResponse.create(
                              ReportOptions(
                                repDef = report,
                                serviceProvider = Some(provider),
                                startTime = dateFrom,
                                endTime = dateTo,
                                licenseSetIds = opLicenseSets.map(_.map(_.id).toSet).getOrElse(Set[Int]()),
                                customers = new CustomerNamesCriteria().addAll(customers.map(_.map(_.name)).getOrElse(Seq[String]())),
                                customerCountryCodes = new CustomerCountryCodesCriteria().addAll(rcodes("customerCountryCode")),
                                customerPostalCodes = new CustomerPostalCodesCriteria().addAll(rcodes("customerPostalCode")),
                                exportJson = req.json_?,
                                zipExport = toZip,
                                addAnonymizedCustomerName = showAnonymizedCustomerName
                              )
                            )
                          }
                          catch {
                            case ex: IllegalArgumentException =>
                              new BadRequestResponse("toZip must be true or false")
                          }
                      }
                  }
                }
              case _ =>
                new BadRequestResponse("dateFrom and dateTo are required and must be in the form yyyymmddhh")
            }
        }
    }
  }

  def getAllReports: XmlResponse = {
    import ReportDefinitions.apiReports
    XmlResponse(<reports>
      {apiReports.map(ModelToXml.reportAsXml(_))}
    </reports>)
  }

  private def datesOkForSingleMonthSelection(dateFrom: DateTime, dateTo: DateTime): Boolean = {
    dateFrom.plusMonths(1) == dateTo && dateFrom.getDayOfMonth == 1 && dateFrom.getHourOfDay == 0
  }
}
