package com.vmware.cloud.usgmtr.rest.dao

import com.vmware.cloud.usgmtr.report.defs.ReportDefinitions.reportIdsToReports
import com.vmware.cloud.usgmtr.rest.entities.{AutoReportingSet, AutoReportingSetWithId, EntitiesAutoReportingSetFormat, EntitiesAutoReportingSetWithIdFormat, defaultScope}
import com.vmware.cloud.usgmtr.rest.BadRequestResponse
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.util.EmailValidator.validateEmails
import net.liftweb.http.{LiftResponse, NoContentResponse, NotFoundResponse, XmlResponse}
import org.squeryl.PrimitiveTypeMode._
import java.sql.Timestamp
import scala.collection.mutable
import scala.util.{Failure, Success, Try}
import scalaxb.{fromXML, toXML}

class AutoReportingDao

object AutoReportingDao {

  /**
   * Creates a new AutoReportingSet
   *
   * @param xml XML data of the AutoReportingSet to create
   * @return the created AutoReportingSet
   */
  def addReportSet(xml: scala.xml.Node): LiftResponse = {
    // convert the XML to entity
    val entityAutoReportingSet: AutoReportingSet =  fromXML[AutoReportingSet](xml)
    var newReportSet: ReportSet =  ReportSet(0, "", 0, false, "", "", None)
    // converting entity into database table schema
    val reportSet = convertAutoReportingSetToReportSet(entityAutoReportingSet, None)  match {
      case Failure(e) => return BadRequestResponse(e.getMessage)
      case Success(r) => r
    }
    // insert the report set into database.
    newReportSet = UmSchema.reportSets.insert(reportSet)
    // collect and validate the IDs of reports and licenses
    val reportIdSet = convertAutoReportingSetToReportSetIds(entityAutoReportingSet, newReportSet)
    val newReportSetLicenses = convertAutoReportingSetToReportSetLicenseSets(entityAutoReportingSet, newReportSet)
    // if an ID is unknown, delete entry from database and return error response
    if(reportIdSet == None) {
      UmSchema.reportSets.deleteWhere(x => x.id === newReportSet.id)
      return BadRequestResponse("Error: Unknown Report ID")
    }
    if(newReportSetLicenses == None) {
      UmSchema.reportSets.deleteWhere(x => x.id === newReportSet.id)
      return BadRequestResponse("Error: Unknown License ID")
    }
    // insert each report in reportIdSet.
    reportIdSet.get.foreach(report =>
      UmSchema.reportSetReports.insert(ReportSetReport(newReportSet.id, report)))
    // insert each license in licenseSet.
    newReportSetLicenses.get.foreach(licenseId =>
      UmSchema.reportSetLicenseSets.insert(ReportSetLicenseSet(newReportSet.id, licenseId)))
    //  get AutoReportSetAsXmlNode
    XmlResponse(getAutoReportSetAsXmlNode(newReportSet), 200)
  }

  /**
   * Updates a AutoReportingSet
   *
   * @return the updated AutoReportingSet
   */
  def updateReportSet(id: Int, xml: scala.xml.Node): LiftResponse = {
    // convert the XML to entity
    val entityAutoReportingSet: AutoReportingSet = fromXML[AutoReportingSet](xml)
    var newReportSet: ReportSet = ReportSet(0, "", 0, false, "", "", None)
    // convert it into database tables and insert into each table
    val reportSet = convertAutoReportingSetToReportSet(entityAutoReportingSet, Some(id))  match {
      case Failure(e) => return BadRequestResponse(e.getMessage)
      case Success(r) => r
    }
    newReportSet = reportSet
    val existing = from(UmSchema.reportSets)(s => where(s.id === id) select (s))

    if(!existing.isEmpty){
      val newReportSetReports = convertAutoReportingSetToReportSetIds(entityAutoReportingSet, newReportSet)
      if (newReportSetReports == None ) return BadRequestResponse("Unknown Report ID" )
      val newReportSetLicenses =  convertAutoReportingSetToReportSetLicenseSets(entityAutoReportingSet, newReportSet)
      if (newReportSetLicenses == None )return BadRequestResponse("Unknown License ID")
      // delete the old associations and create them anew
      UmSchema.reportSetReports.deleteWhere(r => r.reportSetId === id)
      UmSchema.reportSetLicenseSets.deleteWhere(r => r.reportSetId === id)
      //update each table
      UmSchema.reportSets.update(newReportSet)
      newReportSetReports.get.foreach(
        reportId => UmSchema.reportSetReports.insertOrUpdate(ReportSetReport(newReportSet.id, reportId)))
      newReportSetLicenses.get.foreach(
        licenseId => UmSchema.reportSetLicenseSets.insertOrUpdate(ReportSetLicenseSet(newReportSet.id, licenseId)))

      XmlResponse(getAutoReportSetAsXmlNode(newReportSet), 200)
    }
    else BadRequestResponse("There's no such auto reporting set to be updated")
  }

  /**
   * Gets the list of AutoReportingSet
   *
   * @return A list of AutoReportingSet
   */
  def getReportSets(): XmlResponse = {
    val reportSet = ReportSet.getAll
    // return an empty XML if databases find nothings
    if(reportSet.isEmpty){
      return XmlResponse(<autoReportingSets></autoReportingSets>,  200)
    }
    // convert a list of XML into one single XML
    return XmlResponse(
      <autoReportingSets>{reportSet.map(getAutoReportSetAsXmlNode(_))}</autoReportingSets>,
      200)
  }

  /**
   * Gets the AutoReportingSet by ID
   *
   * @param id the ID of the autoReportingSet
   * @return the AutoReportingSet
   */
  def getReportSet(id: Int) = {
    val reportSet = from(UmSchema.reportSets)(s => where(s.id ===
      id) select(s)).headOption
    if(reportSet.isEmpty){
      NotFoundResponse("AutoReporting set with this id is not found")
    }
    else XmlResponse(getAutoReportSetAsXmlNode(reportSet.get), 200)
  }

  /**
   * Deletes the AutoReportingSet by ID
   *
   * @param id the ID of the AutoReportingSet
   */
  def deleteReportSet(id: Int): NoContentResponse = {
    UmSchema.reportSetReports.deleteWhere(r => r.reportSetId === id)
    UmSchema.reportSetLicenseSets.deleteWhere(r => r.reportSetId === id)
    UmSchema.reportSets.deleteWhere(r => r.id === id)
    NoContentResponse()
  }

  /**
   * Convert ReportSet item from database into single XML
   * @param repSetEntry a ReportSet item
   * @return a XML that contains info of ReportSet entry
   */
  private def getAutoReportSetAsXmlNode(repSetEntry: ReportSet) = {
    val reports = (from(UmSchema.reportSetReports)(r => where(r.reportSetId === repSetEntry.id)
      select r.reportId)).toSeq.map(e => e)
    val licenses = (from(UmSchema.reportSetLicenseSets)(l => where(l.reportSetId === repSetEntry.id)
      select(l.licenseSetId))).toSeq.map(e => e)
    toXml(repSetEntry, reports, licenses)
  }

  // return a XML that contains info of ReportSet entry, reportIDSet tht associates with it and LicenseSet
  private def toXml(reportSet: ReportSet, reportSeq: Seq[Int], licenseSeq: Seq[Int] ) = {
    var time: Option[Long] = None
    if(!reportSet.lastSent.isEmpty)
      time = Some(reportSet.lastSent.get.getTime)
    toXML(
      obj =  AutoReportingSetWithId(
        reportSet.id, reportSet.name, reportSet.reportingDay, reportSet.to, reportSet.from, time, reportSeq, licenseSeq),
      namespace = None,
      elementLabel = Some("autoReportingSet"),
      scope = defaultScope).head
  }

  // Converting an auto reporting entity set received from a request into the database specific ReportSet entity.
  private def convertAutoReportingSetToReportSet(autoReportingSet: AutoReportingSet, optionId: Option[Int]): Try[ReportSet] = {
    var id: Int = 0
    if(optionId != None) // if optionId is provided, then it's the update function, else it's for add
      id = optionId.get

    return Try{ // fail if reportingDay is invalid
      if(autoReportingSet.reportingDay < 1 || autoReportingSet.reportingDay > 28){
        throw new Exception("Error: The Autoreporting day must be a number between 1 and 28!")
      }
      else {
        val errorMsg = validateEmails(autoReportingSet.to, autoReportingSet.from)
        if(errorMsg != None)
          throw new Exception("Error: " + errorMsg.get)
        var time: Option[Timestamp] = None
        if(autoReportingSet.lastSent == None)
          time = None
        else
          time = Some(new Timestamp(autoReportingSet.lastSent.get))
        ReportSet(id, autoReportingSet.name,autoReportingSet.reportingDay, false,
          autoReportingSet.to, autoReportingSet.from, time)
      }
    }
  }

  // Each autoReportingSet entity set has the field call reportSetReport that contains a set of report Id associated to the set.
  // This function extracts that set of IDs, returning None if one of them is not a known report
  private def convertAutoReportingSetToReportSetIds(autoReportingSet: AutoReportingSet, reportSet: ReportSet): Option[mutable.Set[Int]] = {
    val id = reportSet.id
    val reports = autoReportingSet.ReportSetReport
    val reportIdMap = reportIdsToReports
    var reportIdSet = mutable.Set[Int]()
    reports.foreach(report => {
      if(reportIdMap.keySet.exists(_ == report)) reportIdSet += report
      else return None
    })
    return Some(reportIdSet)
  }

  // Each autoReportingSet entity set has the field call reportSetLicenseSet that contains a set of license Id associated to the set.
  // This function extracts that set of IDs, returning None if one of them is not an existing license set
  private def convertAutoReportingSetToReportSetLicenseSets(autoReportingSet: AutoReportingSet, reportSet: ReportSet): Option[mutable.Set[Int]] =  {
    val id = reportSet.id
    val licenses = autoReportingSet.ReportSetLicenseSet
    var licenseIdSet = mutable.Set[Int]()
    licenses.foreach(license => {
      val existing = from(UmSchema.licenseSets)(s => where(s.id === license) select (s))
      if(!existing.isEmpty){
        licenseIdSet += license
      }
      else return None
    })
    return Some(licenseIdSet)
  }
}
