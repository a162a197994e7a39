package com.vmware.cloud.usgmtr.snippet

import com.vmware.cloud.usgmtr.db.Helpers
import net.liftweb.util.Helpers._
import net.liftweb.http.{S, SHtml}
import net.liftweb.http.js._
import net.liftweb.http.js.jquery.JqJsCmds
import JsCmds._
import com.vmware.cloud.usgmtr.report._
import bootstrap.liftweb.UmActors
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.util.EmailValidator
import scala.xml.Text
import org.squeryl.PrimitiveTypeMode._
import com.vmware.cloud.usgmtr.schema.{KeyValueStore, ReportSetLicenseSet, ReportSetReport, UmSchema, ReportSet}
import net.liftweb.common.{Full, Empty, Box}
import com.vmware.cloud.usgmtr.util.BoxOpener._
import org.joda.time.DateTime
import org.scala_tools.time.Imports._

class AutoReporting extends Forms with Helpers with Loggable with CustomJsCommands {
  import com.vmware.cloud.usgmtr.report.defs.ReportDefinitions._

  private final val DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm"

  private val inUseLicenseSetIds = {
    from(UmSchema.licenseSetLicenses)(lsl => select(lsl.licenseSetId)).distinct
  }

  // only license sets that contain at least one license
  private val availableLicSets = {
    from(UmSchema.licenseSets)(ls => where(ls.id in (inUseLicenseSetIds)) select(ls.id, ls.name) orderBy(ls.name)).toSeq
  }

  private var opSelectedReportSet: Option[ReportSet] = None

  private def fetchSets: Seq[ReportSet] = UmSchema.reportSets.toSeq.sortBy(_.name)

  private def selectedSet: Box[String] = opSelectedReportSet.map(_.id).orElse(fetchSets.headOption.map(_.id)).map(n => Full(n.toString)).getOrElse(Empty)

  def reportSetsForm = {
    if (opSelectedReportSet.isEmpty)
      opSelectedReportSet = fetchSets.headOption

    def renderSelect = SHtml.ajaxUntrustedSelect(selectValues, selectedSet, n => {
      opSelectedReportSet = UmSchema.reportSets.lookup(n.toInt)
      updateOptionsPane
    }, "id" -> "reportSets")

    def renderDelete = SHtml.ajaxButton("Delete", () =>
      opSelectedReportSet.map(rs => {
        trySql(
          {
            UmSchema.reportSetReports.deleteWhere(r => r.reportSetId === rs.id)
            UmSchema.reportSetLicenseSets.deleteWhere(r => r.reportSetId === rs.id)
            UmSchema.reportSets.deleteWhere(r => r.id === rs.id)
            logInfo(rs + " deleted")
            opSelectedReportSet = fetchSets.headOption
          })
        replaceSetSelectorOptions & updateOptionsPane
      }).getOrElse(Noop)
    )

    "#reportSets" #> renderSelect &
      "#delete" #> renderDelete
  }

  def updateOptionsPane: JsCmd = SetHtml("autoReportingOptions", S.runTemplate("_autoReportingOptions" :: Nil).open)

  // reloads the selected report set from the database
  private def updateSelectedAggregator() {
    opSelectedReportSet = opSelectedReportSet.flatMap(rs => UmSchema.reportSets.lookup(rs.id))
  }

  def reportSet = {
    val days = dbl(1 to 28)
    updateSelectedAggregator()

    var editedSet = opSelectedReportSet.orElse(fetchSets.headOption).getOrElse(ReportSet(0, "", 5, false, "", "", None))
    var licSetIds =  Set.empty[Int]
    var reportIds = Set.empty[Int]
    val lastSentTime = opSelectedReportSet.flatMap(rs => rs.lastSent.map(sent => {
        DateTimeFormat.forPattern(DATE_TIME_PATTERN).print(sent.getTime)
      })).headOption.getOrElse("")

    def licenseSetSelect = {
      val licenseSetsFilterNote = "* Note: License Sets filter applies only for Virtual Machine History report."
      licSetIds = from(UmSchema.reportSetLicenseSets)(s => where(s.reportSetId === editedSet.id) select(s.licenseSetId)).toSet
      <div>{for ((id, name) <- availableLicSets ) yield
        <span>{SHtml.checkbox(licSetIds.contains(id), b => if (b) licSetIds += id else licSetIds -= id )} {name}<br/></span>
        }</div><div>{if(availableLicSets.nonEmpty){licenseSetsFilterNote}}</div>
    }

    def reportListSelect = {
      reportIds = from(UmSchema.reportSetReports)(s => where(s.reportSetId === editedSet.id) select(s.reportId)).toSet
      (<div>{for (rd <- webAppReports.toList.sortBy(_.title)) yield
        <span>{SHtml.checkbox(reportIds.contains(rd.id), b => if (b) reportIds += rd.id else reportIds -= rd.id )} {rd.title}<br/></span>
        }</div>)
    }

    def openProxyTab = {
      Manage.tabIndex = Manage.PROXY_TAB_INDEX
      OpenMenuJsCmd("manage")
    }

    def getLastTimeReportSentToVMware = {
      val autoReportingLastSentTime = KeyValueStore.getValue("autoReporting.lastSentTime")
      if (autoReportingLastSentTime != null) {
        new DateTime(autoReportingLastSentTime.toLong).toDateTime.toString(DATE_TIME_PATTERN)
      } else {
        ""
      }
    }

    def sendReportClicked = {
      UmActors.autoReportsRunner ! AutoReportsRunner.SendReportsToVmwareNow
      Noop
    }

    def saveReportClicked = {
      import scalaz._
      import Scalaz._

      val v = if (editedSet.toVsppPortal) EmailValidator.validateEmail(editedSet.from)
              else EmailValidator.validateEmailAndName(editedSet.to, editedSet.from, editedSet.name)
      val valEmails = v.map(_.failureNel[Int]).getOrElse(0.successNel[String])

      val valReportIds = if (reportIds.isEmpty) "Choose one or more reports before saving.".failureNel[Int]
                                           else 0.successNel[String]

      val validation = (valEmails |@| valReportIds) {(_, _)}

      validation match {

        case Failure(f) =>
          SetHtml("errorsList", f.toList.map(e => <li>{e}</li>))  & JqJsCmds.Show("errors")

        case Success(s) =>
          UmSchema.reportSets.where(rs => rs.name === editedSet.name).headOption match {

            case Some(existing) =>
              editedSet = editedSet.copy(id = existing.id, lastSent = existing.lastSent)
              UmSchema.reportSets.update(editedSet)
              logInfo("Report Set with name %s for the date of %s was updated." format(editedSet.name, editedSet.reportingDay))

            case None =>
              editedSet = editedSet.copy(id = 0, lastSent = None)
              UmSchema.reportSets.insert(editedSet)
              logInfo("Report Set with name %s for the date of %s was created." format(editedSet.name, editedSet.reportingDay))
          }

          UmSchema.reportSetReports.deleteWhere(r => r.reportSetId === editedSet.id)
          UmSchema.reportSetReports.insert(reportIds.map(id => ReportSetReport(editedSet.id, id)))
          UmSchema.reportSetLicenseSets.deleteWhere(r => r.reportSetId === editedSet.id)
          UmSchema.reportSetLicenseSets.insert(licSetIds.map(id => ReportSetLicenseSet(editedSet.id, id)))
          opSelectedReportSet = Some(editedSet)
          JqJsCmds.Hide("errors") & replaceSetSelectorOptions
      }
    }

    "#proxyPageHrefId" #> SHtml.ajaxSubmit("Configure proxy settings", () => openProxyTab) &
    "#lastTimeReportSentToVMware" #> Text("Last time usage reports sent: " + getLastTimeReportSentToVMware) &
    "#argSendReport *" #> SHtml.ajaxSubmit("Submit now", () => sendReportClicked) &
    "#lastSent" #> Text(lastSentTime) &
    "#name" #> SHtml.text(editedSet.name, n => editedSet = editedSet.copy(name = n.trim)) &
    "#reportingDay" #> SHtml.select(days, Full(editedSet.reportingDay.toString),
      n => editedSet = editedSet.copy(reportingDay = n.toInt), "id" -> "reportingDay") &
    "#licenseSet" #> licenseSetSelect &
    "#from" #> SHtml.text(editedSet.from, s => editedSet = editedSet.copy(from = s), "id" -> "from", "class" -> "wideField", "maxlength" -> "100") &
    "#to" #> SHtml.text(editedSet.to, s => editedSet = editedSet.copy(to = s), "id" -> "to", "class" -> "wideField", "maxlength" -> "100") &
    "#reportList" #> reportListSelect &
    "#argSave *" #> SHtml.ajaxSubmit("Save", () => saveReportClicked)
  }

  private def replaceSetSelectorOptions: JsCmd = ReplaceOptions("reportSets", selectValues, selectedSet)

  private def selectValues = fetchSets.toList.map(s => s.id.toString -> s.name)
}
