/*
 * Writes monthly usage report files to disk for one service provider and returns each file's name
 * with its path. Both public builders turn report ids into expanded report definitions and gather
 * a set of license set ids. One builder takes explicit ids and uses every license set that has
 * licenses. The other reads both from a stored report set. Both then call a private routine that
 * exports one report per definition over a one-month window and reports failures through
 * MainMsgCollector instead of throwing. A separate method writes a properties file carrying the
 * UM_UUID value.
 */
package com.vmware.cloud.usgmtr.report

import java.io.{File, FileOutputStream}
import java.util.Properties

import com.vmware.cloud.usgmtr.commons.{Loggable, TimeUtil, UmMessageType}
import org.scala_tools.time.Imports._
import com.vmware.cloud.usgmtr.MainMsgCollector
import org.apache.directory.shared.ldap.model.cursor.Tuple
import com.vmware.cloud.usgmtr.report.defs.{ReportDefinition, ReportDefinitions}
import com.vmware.cloud.usgmtr.schema._
import org.squeryl.PrimitiveTypeMode._
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.cloud.usgmtr.schema.UmSchema.{licenseSets, reportSetReports, reportSetLicenseSets, licenseSetLicenses}

object ReportsGenerator extends Loggable {

  /**
   * This text is logged and posted as an info message when the export leaves no report with data.
   */
  private def NO_METERED_USAGE_MESSAGE = "The generated usage reports for the prior month contains no metering data. " +
    "This may be either because there were no products configured to be metered during that interval or because the meter " +
    "itself did not operate during that entire interval."

  /**
   * Generate a file containing UM_UUID used for generating usageMetering.properties file during report export.
   *
   * @return name and path to the file generated
   */
  def generateAndStoreMetadataFile(): Tuple[String, String] = {
    val props = new Properties()
    props.setProperty("UM_UUID", KeyValueStore.getValue("UM_UUID"))
    val autoReportingMetadataFileName = InitParams.autoReportingMetadataFileName
    // The configured name is used only as the temp-file prefix, so the real file name gets extra
    // generated characters, and createTempFile rejects a prefix shorter than three characters.
    val metadataFile = File.createTempFile(autoReportingMetadataFileName, "")
    if (metadataFile.exists()) {
      metadataFile.delete()
    }
    metadataFile.createNewFile()
    val out: FileOutputStream = new FileOutputStream(metadataFile)
    try {
      // A null comment still leaves Properties.store writing its timestamp line before the UM_UUID
      // entry.
      props.store(out, null)
    } finally {
      out.flush()
      out.close()
    }
    // The first element is the configured name, not the generated temp file name, so callers can
    // label the file independently of its disk path.
    new Tuple[String, String](autoReportingMetadataFileName, metadataFile.getAbsolutePath)
  }

  /**
   * Create reports on disk defined by a sequence of report definition ids
   */
  def createReportsOnDiskWithReportIds(serviceProvider: Provider,
                                       reportIds: Seq[Int],
                                       toEmail: String,
                                       reportStart: DateTime = TimeUtil.beginningOfLastMonth): List[Tuple[String, String]] = {
    // Ids with no known definition are dropped silently, and a single id may expand into several
    // definitions.
    val reportDefinitions: Seq[ReportDefinition] = reportIds.flatMap(ReportDefinitions.reportIdsToReports.get(_)).flatMap(_.expanded)
    // Every license set that owns at least one license is included, whatever provider or report
    // set it belongs to.
    val licSetIds = from(licenseSetLicenses)(lsl => select(lsl.licenseSetId.toInt)).distinct.toSet
    val fileAndWhoTo = s"to $toEmail"
    // With JSON off, each export is zipped, and these reports are marked to be sent to VMware.
    generateReportsContentAndSaveOnDisk(exportJsonParam = false, serviceProvider, reportStart,
      reportDefinitions, licSetIds, fileAndWhoTo, submitToVmware = true)
  }

  /**
   * Create reports on disk defined by a given report set
   */
  def createReportsOnDiskWithReportSet(serviceProvider: Provider,
                                       reportSet: ReportSet,
                                       reportStart: DateTime = TimeUtil.beginningOfLastMonth): List[Tuple[String, String]] = {
    val reportIds: Iterable[Int] = from(reportSetReports)(s => where(s.reportSetId === reportSet.id) select (s.reportId))
    val reportDefinitions: Iterable[ReportDefinition] =
      reportIds.flatMap(ReportDefinitions.reportIdsToReports.get(_)).flatMap(_.expanded)
    // Only license sets linked to this report set that also exist in the license set table are
    // kept.
    val licSetIds: Set[Int] = from(licenseSets)(ls => where(ls.id in from(reportSetLicenseSets)
    (rsls => where(rsls.reportSetId === reportSet.id) select rsls.licenseSetId)) select ls.id).toSet
    // For example, a set named Monthly with the portal flag gives "Monthly to the VSPP Business
    // Portal"; otherwise its to field is used.
    val fileAndWhoTo = s"${reportSet.name} to ${if (reportSet.toVsppPortal) "the VSPP Business Portal" else reportSet.to}"
    // Portal sets export unzipped JSON, and report sets are never marked for sending to VMware.
    generateReportsContentAndSaveOnDisk(reportSet.toVsppPortal, serviceProvider, reportStart,
      reportDefinitions, licSetIds, fileAndWhoTo, submitToVmware = false)
  }

  private def generateReportsContentAndSaveOnDisk(exportJsonParam: Boolean,
                                                  serviceProvider: Provider,
                                                  reportStart: DateTime,
                                                  reportDefinitions: Iterable[ReportDefinition],
                                                  licSetIds: Set[Int],
                                                  fileAndWhoTo: String,
                                                  submitToVmware: Boolean): List[Tuple[String, String]] = {
    var reportFileNames = List[Tuple[String, String]]()
    // For example, company "Acme Corp" with a start in January 2013 gives
    // AcmeCorp_UsageData_1_2013.
    val filenameNoType = baseName(serviceProvider.company, reportStart)
    try {
      val reportOptionsList: Iterable[ReportOptions] =
        // Every definition shares the same provider, window and license set ids; a January 1 start
        // gives an end of February 1.
        for (reportDefinition <- reportDefinitions)
        yield ReportOptions(reportDefinition,
          serviceProvider = Some(serviceProvider),
          startTime = reportStart,
          endTime = reportStart + 1.month,
          licenseSetIds = licSetIds,
          exportJson = exportJsonParam,
          shouldSendToVMware = submitToVmware)

      reportOptionsList.foreach(ro => {
        val reportFilename = formatFileName(filenameNoType, ro.repDef.title)
        // zip the export unless it is exported as json
        val reportFileNamePath = Exporter.createExportReport(ro.copy(zipExport = !exportJsonParam), reportFilename)
        // Prepending puts the returned list in reverse order of the definitions.
        reportFileNames ::= new Tuple[String, String](reportFilename, reportFileNamePath)
      })
      // This check uses a count kept inside Exporter, not the pairs collected here.
      if (Exporter.nonEmptyReportsCount == 0) {
        MainMsgCollector.add(NO_METERED_USAGE_MESSAGE, UmMessageType.Info)
        logInfo(NO_METERED_USAGE_MESSAGE)
      }
      reportFileNames
    }
    catch {
      // Any failure drops the files already listed and returns an empty list, so callers cannot
      // tell a failure from having no definitions.
      case e: Exception => {
        val msg: String = s"Error creating or sending the monthly usage report $fileAndWhoTo: $e"
        logError(msg, e)
        MainMsgCollector.add(msg, UmMessageType.Error)
        List.empty
      }
    }
  }

  /**
   * Each space in the title becomes an underscore, giving names such as
   * AcmeCorp_UsageData_1_2013-Usage_Summary.
   */
  private def formatFileName(fn: String, title: String): String = s"$fn-${title.replaceAll(" ", "_")}"

  /**
   * Spaces are removed from the company name, and the month is the unpadded value from 1 to 12.
   */
  private def baseName(serviceProviderName: String, reportStart: DateTime): String =
  // e.g. Company_UsageData_1_2013
    s"${serviceProviderName.replaceAll(" ", "")}_UsageData_${reportStart.month.get}_${reportStart.year.get}"
}
