/*
 * Bundles report files into one temporary zip and sends it through the PH reports uploader, but
 * only when PH upload is enabled. uploadReportsToVmware builds the zip by calling addFileToZip
 * once per non-null (entry name, file path) tuple, then uploads it with proxy and init-parameter
 * settings. Failures are logged rather than rethrown, and the temp zip is always deleted.
 */
package com.vmware.cloud.usgmtr.report

import java.io.{File, FileInputStream, FileOutputStream}
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.vmware.cloud.usgmtr.collect.Collector
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.ph.common.net.ProxySettings
import com.vmware.um.phservice.reports.PhUmReportsUploader
import org.apache.directory.shared.ldap.model.cursor.Tuple

object PhReportUploadHelper extends Loggable {
  def uploadReportsToVmware(reportFileNames: List[Tuple[String, String]], instanceId: String): Unit = {
    if (!InitParams.autoReportingUsePhUpload) {
      return;
    }

    val tmpReportsZipFile: File = File.createTempFile("zipped_um_reports", ".zip")
    try {
      val out: ZipOutputStream = new ZipOutputStream(new FileOutputStream(tmpReportsZipFile.getAbsolutePath))
      try {
        for (fileName <- reportFileNames if fileName != null) {
          addFileToZip (out, fileName)
        }
      } finally {
        // Closing writes the zip's central directory, so the upload below must come after it.
        out.close()
      }

      val proxySettings: ProxySettings = Collector.getProxySettings()
      new PhUmReportsUploader(InitParams.phMaxRetries, proxySettings, InitParams.autoReportingPhCollectorId, instanceId, InitParams.phUploadEnv).uploadReport(tmpReportsZipFile)
      logInfo("Sending reports with PH Service succeeded.")
    } catch {
      // Any exception from zipping or uploading is only logged, so callers never see a failure.
      case ex: Exception => {
        logWarn("Sending reports with PH Service failed.", ex)
      }
    } finally {
      // Runs on success and on failure, removing the temp zip either way.
      tmpReportsZipFile.delete()
    }
  }

  def addFileToZip(out: ZipOutputStream, reportFileName: Tuple[String, String]): Unit = {
    var fileName = reportFileName.getKey
    if (!fileName.equals(InitParams.autoReportingMetadataFileName)) {
      // Every entry except the metadata file gets a .zip extension.
      fileName = fileName + ".zip"
    }
    out.putNextEntry(new ZipEntry(fileName))
    val inp = new FileInputStream(reportFileName.getValue)
    try {
      val buf: Array[Byte] = Array.ofDim[Byte](4096)
      var done = false
      while (!done) {
        val br = inp.read(buf)
        // read returns -1 at end of stream, which ends the copy.
        if (br <= 0) {
          done = true
        } else {
          out.write(buf, 0, br)
        }
      }
    } finally {
      inp.close()
    }
    out.closeEntry()
  }

}
